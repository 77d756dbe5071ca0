/*
 * Keeps token buffs in effect across a player's lifecycle: persistent buff data is carried to the
 * cloned player, login and respawn send a sync packet and reconcile the TP and stat boost effects,
 * TP gains are scaled by the strongest active TP buff, and every 20 server ticks all online
 * players are reconciled again.
 */
package net.bravotec.dev.sdu.event;

import com.dragonminez.common.events.DMZEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.buff.StatBoostEffect;
import net.bravotec.dev.sdu.buff.TokenBuffStore;
import net.bravotec.dev.sdu.buff.TokenStatDiscount;
import net.bravotec.dev.sdu.buff.TpBoostEffect;
import net.bravotec.dev.sdu.network.DmzNet;
import net.bravotec.dev.sdu.network.TokenBuffSyncPacket;
import net.bravotec.dev.sdu.util.TpMath;

@Mod.EventBusSubscriber
public final class TokenBuffEvents {

    private TokenBuffEvents() {}

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        try {
            CompoundTag from = event.getOriginal().getPersistentData();
            CompoundTag to = event.getEntity().getPersistentData();
            for (TokenBuffStore.Category cat : TokenBuffStore.Category.values()) {
                // Only categories the new player lacks are copied, so data already on the clone is
                // never overwritten; a failure silently skips the remaining categories.
                if (from.m_128441_(cat.nbtKey) && !to.m_128441_(cat.nbtKey)) {
                    to.m_128365_(cat.nbtKey, from.m_128423_(cat.nbtKey).m_6426_());
                }
            }
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DmzNet.sendToPlayer(TokenBuffSyncPacket.of(player), player);
            TpBoostEffect.reconcile(player);
            StatBoostEffect.reconcile(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DmzNet.sendToPlayer(TokenBuffSyncPacket.of(player), player);
            TpBoostEffect.reconcile(player);
            StatBoostEffect.reconcile(player);
        }
    }

    /**
     * LOWEST priority makes this run after other listeners, so the multiplier applies to the gain
     * they have already set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTpGain(DMZEvent.TPGainEvent event) {
        Player player = event.getPlayer();
        if (player == null || player.m_9236_().m_5776_()) return;
        double strongest = TokenBuffStore.strongestActive(player, TokenBuffStore.Category.TP);
        // Only the strongest buff counts, not a sum: a strongest value of 0.25 multiplies the gain
        // by 1.25 through TpMath.scaleGain, and zero or below leaves it unchanged.
        if (strongest > 0) event.setTpGain(TpMath.scaleGain(event.getTpGain(), 1.0 + strongest));
    }

    @SubscribeEvent
    public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Cleared at every tick end so a buyer recorded during this tick is not seen in the next
        // one.
        TokenStatDiscount.CURRENT_BUYER.remove();
        buffPipSweep();
    }

    private static int sweepCounter = 0;

    private static void buffPipSweep() {
        // Every 20th END-phase tick resets the counter and reconciles each online player, on top
        // of the login and respawn calls.
        if (++sweepCounter < 20) return;
        sweepCounter = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            TpBoostEffect.reconcile(player);
            StatBoostEffect.reconcile(player);
        }
    }
}
