// Stand-in for the host's bed: using it is lying down in it (PlayerSleepInBedEvent first). The stand-in has no night to skip, so the sleep is only told.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public class BedBlock extends Block {

    public BedBlock(Properties properties) {
        super(properties);
    }

    /** The player tries to sleep in the bed at the position: a problem named by a listener keeps him up. */
    public InteractionResult sleep(ServerPlayer player, BlockPos pos) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player, pos);
        MinecraftForge.EVENT_BUS.post(event);
        String at = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        if (event.getResultStatus() != null) {
            System.out.println(player.m_36316_().getName() + " did not sleep in the bed at " + at);
            return InteractionResult.FAIL;
        }
        System.out.println(player.m_36316_().getName() + " sleeps in the bed at " + at);
        return InteractionResult.SUCCESS;
    }
}
