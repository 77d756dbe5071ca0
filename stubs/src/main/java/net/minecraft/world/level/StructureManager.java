// Stand-in for the host's per-level structure lookup; the stand-in's flat levels start no structures.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }
}
