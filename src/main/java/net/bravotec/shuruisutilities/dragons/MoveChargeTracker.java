package net.bravotec.shuruisutilities.dragons;

import net.bravotec.shuruisutilities.compat.dmz.ChargeState;
import net.bravotec.shuruisutilities.compat.dmz.MoveAnimation;
import net.bravotec.shuruisutilities.god.GodKiPrison;
import net.bravotec.shuruisutilities.god.RoleMove;
import net.bravotec.shuruisutilities.god.RoleMoveHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Charging of a role move while its key is held: the charge pose plays, the charge percent grows each
 * tick (Ki Prison pumps its orbiting orbs with it), and releasing the key casts the move.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class MoveChargeTracker {

    /** Percent gained per tick: a full charge takes two seconds. */
    private static final float PERCENT_PER_TICK = 2.5F;

    private static final Map<UUID, ServerPlayer> CHARGING = new HashMap<>();
    private static final Map<UUID, RoleMove> MOVES = new HashMap<>();

    private MoveChargeTracker() {
    }

    public static void start(ServerPlayer player, RoleMove move) {
        CHARGING.put(player.m_20148_(), player);
        MOVES.put(player.m_20148_(), move);
        ChargeState.set(player, 0.0F);
        MoveAnimation.charge(player, "ki.bigbang_cast");
    }

    /** Casts the charged move; a release with no charge under way does nothing. */
    public static boolean release(ServerPlayer player) {
        RoleMove move = MOVES.get(player.m_20148_());
        if (move == null) return false;
        clearPose(player);
        ChargeState.clearCharge(player);
        return RoleMoveHandler.handle(player, move);
    }

    /** Drops the charge without casting and stops the pose. */
    public static void clearPose(ServerPlayer player) {
        CHARGING.remove(player.m_20148_());
        if (MOVES.remove(player.m_20148_()) == RoleMove.KI_PRISON) GodKiPrison.clearCharge(player);
        MoveAnimation.stop(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : java.util.List.copyOf(CHARGING.values())) {
            if (!player.m_6084_() || player.m_9232_()) {
                clearPose(player);
                ChargeState.clearCharge(player);
                continue;
            }
            float pct = Math.min(100.0F, ChargeState.get(player) + PERCENT_PER_TICK);
            ChargeState.set(player, pct);
            if (MOVES.get(player.m_20148_()) == RoleMove.KI_PRISON) GodKiPrison.tickCharge(player, pct);
        }
    }
}
