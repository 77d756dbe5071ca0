// Stand-in for Forge's explosion events: Detonate carries the blocks an explosion is about to destroy. Posted only by the host; the stand-in has no explosions.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** An explosion in a level. */
public class ExplosionEvent extends Event {

    private final Level level;

    public ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The explosion is about to destroy its blocks; a block a listener takes out of the list stays. */
    public static class Detonate extends ExplosionEvent {

        private final List<BlockPos> affectedBlocks;

        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            super(level);
            this.affectedBlocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
