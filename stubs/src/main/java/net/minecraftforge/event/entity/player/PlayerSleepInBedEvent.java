// Stand-in for Forge's event of a player about to sleep in a bed: a listener may name the problem that keeps him up.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player tries to sleep in the bed at a position; a problem set here refuses it. */
public class PlayerSleepInBedEvent extends PlayerEvent {

    private final BlockPos pos;
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** Null while nothing keeps the player from sleeping. */
    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }

    public void setResult(Player.BedSleepingProblem result) {
        this.result = result;
    }
}
