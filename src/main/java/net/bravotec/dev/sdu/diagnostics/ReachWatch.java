/*
 * Once a second while hit diagnostics are enabled, polls each online player's entity reach
 * attribute and warns when it drops from usable to unusable, adding block reach, attack damage,
 * position and how long ago the player last changed dimension. The dimension-change handler
 * supplies that timestamp and also logs reach on arrival; logout clears both per-player maps.
 */
package net.bravotec.dev.sdu.diagnostics;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.DmzNpc;

import org.slf4j.Logger;

@Mod.EventBusSubscriber
public final class ReachWatch {

    private ReachWatch() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Reach at or below this, or NaN when the attribute is absent, counts as unusable.
     */
    private static final double UNUSABLE = 0.0001;
    private static final int CHECK_TICKS = 20;
    private static final Map<UUID, Boolean> WAS_USABLE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_DIM_CHANGE = new ConcurrentHashMap<>();
    /**
     * Counts END-phase ticks only while diagnostics are on; it is not reset when they are turned
     * off, so polling resumes mid-count.
     */
    private static int tick;

    static {
        DmzNpc.LOGGER.debug("[{}] reach watch loaded (active only while HitDiagnostics is on)", "dmz_ragnarok");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !HitDiagnostics.enabled()) return;
        // With CHECK_TICKS 20, the 20th qualifying tick passes, resets the counter and polls;
        // ticks 1 to 19 return here.
        if (++tick < CHECK_TICKS) return;
        tick = 0;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            for (ServerPlayer player : server.m_6846_().m_11314_()) check(player);
        } catch (Throwable t) {
            LOGGER.debug("[reachwatch] poll failed: {}", t.toString());
        }
    }

    private static void check(ServerPlayer player) {
        double reach = base(player, ForgeMod.ENTITY_REACH.get());
        boolean usable = !Double.isNaN(reach) && reach > UNUSABLE;
        UUID id = player.m_20148_();
        // put returns the previous state: null on first sight only records a baseline, an
        // unchanged state logs nothing, and a recovery to usable is stored silently, so only the
        // usable-to-unusable edge is reported.
        Boolean before = WAS_USABLE.put(id, usable);
        if (before == null || before == usable) return;
        if (!usable) {
            Long hop = LAST_DIM_CHANGE.get(id);
            // Both the stored stamp and now come from m_46467_ on m_9236_(); stamp 1000 and now
            // 1240 gives 240 ticks, while -1 marks a player with no recorded change.
            long ago = hop == null ? -1 : player.m_9236_().m_46467_() - hop;
            LOGGER.warn(
                "[reachwatch] {} LOST attack reach: entity_reach={} block_reach={} "
                    + "attack_damage={} in {} at {} {} {}. Last dimension change {}. They "
                    + "can still mine and interact; only damage is gone, and no gate refused "
                    + "anything.",
                player.m_36316_().getName(),
                fmt(reach),
                fmt(base(player, ForgeMod.BLOCK_REACH.get())),
                fmt(base(player, Attributes.f_22281_)),
                player.m_9236_().m_46472_().m_135782_(),
                (int) player.m_20185_(), (int) player.m_20186_(), (int) player.m_20189_(),
                ago < 0 ? "not seen this session" : ago + " ticks ago"
            );
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!HitDiagnostics.enabled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            // The stamp is stored before the reach read, so the poll can still report it even if
            // the read below throws.
            LAST_DIM_CHANGE.put(player.m_20148_(), player.m_9236_().m_46467_());
            double reach = base(player, ForgeMod.ENTITY_REACH.get());
            boolean bad = Double.isNaN(reach) || reach <= UNUSABLE;
            LOGGER.warn("[reachwatch] {} changed dimension {} -> {}: entity_reach={} {}",
                player.m_36316_().getName(), event.getFrom().m_135782_(), event.getTo().m_135782_(),
                fmt(reach), bad ? "<== UNUSABLE ON ARRIVAL" : "(ok)");
        } catch (Throwable t) {
            LOGGER.debug("[reachwatch] dimension-change read failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs whether or not diagnostics are enabled, so entries left from an earlier enabled
        // period are still dropped at logout.
        WAS_USABLE.remove(event.getEntity().m_20148_());
        LAST_DIM_CHANGE.remove(event.getEntity().m_20148_());
    }

    private static double base(ServerPlayer player, Attribute attribute) {
        AttributeInstance inst = player.m_21051_(attribute);
        // NaN marks a missing attribute instance; fmt renders it as NaN/ABSENT.
        return inst == null ? Double.NaN : inst.m_22115_();
    }

    private static String fmt(double d) {
        return Double.isNaN(d) ? "NaN/ABSENT" : String.valueOf(d);
    }
}
