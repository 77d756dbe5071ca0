// Stand-in for DragonMineZ's wish: one thing a dragon can grant.
package com.dragonminez.common.wish;

import net.minecraft.server.level.ServerPlayer;

/** A wish on a dragon's list: its name and description keys, its type, and what granting it does. */
public abstract class Wish {

    private final String name;
    private final String description;

    protected Wish(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The type the wish files name it by, such as "tps". */
    public abstract String getType();

    public abstract void grant(ServerPlayer player);
}
