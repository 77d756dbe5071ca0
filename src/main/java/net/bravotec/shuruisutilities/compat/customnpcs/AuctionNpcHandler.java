package net.bravotec.shuruisutilities.compat.customnpcs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.auction.AuctionServer;

/**
 * The CustomNPCs auctioneer: right-clicking an NPC that carries the auctioneer tag opens the
 * auction house, as the command does. The auction module starts it only when CustomNPCs is
 * installed.
 */
public final class AuctionNpcHandler {

    private static AuctionNpcHandler instance;

    private final String tag;

    private AuctionNpcHandler(String tag) {
        this.tag = tag;
    }

    /** Starts listening for the tag; a later call (a config reload) changes the tag. */
    public static synchronized void init(String tag) {
        if (instance != null) MinecraftForge.EVENT_BUS.unregister(instance);
        instance = new AuctionNpcHandler(tag);
        MinecraftForge.EVENT_BUS.register(instance);
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getTarget().m_19880_().contains(tag)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        AuctionServer.open(player);
    }
}
