// Stand-in for DragonMineZ's own events on the Forge bus.
package com.dragonminez.common.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** An event about one player's DragonMineZ progress. */
public abstract class DMZEvent extends Event {

    private final Player player;

    protected DMZEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** Posted after the dragon granted the player a wish. */
    public static class WishGrantedEvent extends DMZEvent {

        public WishGrantedEvent(Player player) {
            super(player);
        }
    }

    /**
     * Posted before a player is given the training points they earned; listeners may change the
     * amount, and the player gets what it is after the last listener.
     */
    public static class TPGainEvent extends DMZEvent {

        private int tpGain;

        public TPGainEvent(Player player, int tpGain) {
            super(player);
            this.tpGain = tpGain;
        }

        public int getTpGain() {
            return tpGain;
        }

        public void setTpGain(int tpGain) {
            this.tpGain = tpGain;
        }
    }
}
