// Stand-in for DragonMineZ's wish for training points.
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Grants a fixed number of training points. */
public class TPSWish extends Wish {

    private final int amount;

    public TPSWish(String name, String description, int amount) {
        super(name, description);
        this.amount = amount;
    }

    @Override
    public String getType() {
        return "tps";
    }

    @Override
    public void grant(ServerPlayer player) {
        player.getCapability(StatsCapability.INSTANCE).resolve()
                .ifPresent(stats -> stats.getResources().addTrainingPoints(amount));
    }
}
