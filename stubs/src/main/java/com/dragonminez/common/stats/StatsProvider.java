// Stand-in for DragonMineZ's provider that attaches a player's stats to the player.
package com.dragonminez.common.stats;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

/** Holds one player's {@link StatsData}; attached to every player when its capabilities are gathered. */
public class StatsProvider implements ICapabilityProvider {

    private final LazyOptional<StatsData> data;

    public StatsProvider(Player player) {
        StatsData stats = new StatsData(player);
        this.data = LazyOptional.of(() -> stats);
    }

    /** The stats of an entity, empty for anything that is not a player. */
    public static LazyOptional<StatsData> get(Capability<StatsData> cap, Entity entity) {
        return entity.getCapability(cap);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == StatsCapability.INSTANCE ? data.cast() : LazyOptional.empty();
    }
}
