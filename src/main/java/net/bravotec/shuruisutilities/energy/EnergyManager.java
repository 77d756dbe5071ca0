package net.bravotec.shuruisutilities.energy;

import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player pools of source energy, one bar of {@link #MAX} per {@link EnergyKind}, kept in the
 * player's persistent data so they survive relogs. A player may use a kind only while holding its
 * node ({@link EnergyKind#node}, granted to nobody by default); the bars of the kinds a player can
 * use refill by {@link #REGEN_PER_SECOND} each second.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class EnergyManager {

    public static final float MAX = 100.0F;
    public static final float REGEN_PER_SECOND = 1.0F;

    private static int tickCounter;

    private EnergyManager() {
    }

    public static boolean hasAccess(ServerPlayer player, EnergyKind kind) {
        return player != null && kind != null && APIRegistry.perms != null
                && APIRegistry.perms.checkPermission(player, kind.node);
    }

    public static float get(ServerPlayer player, EnergyKind kind) {
        return player.getPersistentData().m_128457_(kind.nbtKey);
    }

    private static void set(ServerPlayer player, EnergyKind kind, float value) {
        player.getPersistentData().m_128350_(kind.nbtKey, Math.max(0.0F, Math.min(MAX, value)));
    }

    /** The energy the player can use now: the sum of the bars of the kinds they have access to. */
    public static float getActive(ServerPlayer player) {
        if (player == null) return 0.0F;
        float total = 0.0F;
        for (EnergyKind kind : EnergyKind.values()) {
            if (hasAccess(player, kind)) total += get(player, kind);
        }
        return total;
    }

    /** Takes up to {@code amount} and returns what was taken (0 without access or with an empty bar). */
    public static float drain(ServerPlayer player, EnergyKind kind, float amount) {
        if (!hasAccess(player, kind) || amount <= 0.0F) return 0.0F;
        float have = get(player, kind);
        float took = Math.min(have, amount);
        set(player, kind, have - took);
        return took;
    }

    /** Takes exactly {@code amount}, or nothing when the bar holds less. */
    public static boolean spend(ServerPlayer player, EnergyKind kind, float amount) {
        if (!hasAccess(player, kind)) return false;
        float have = get(player, kind);
        if (have < amount) return false;
        set(player, kind, have - amount);
        return true;
    }

    public static void refund(ServerPlayer player, EnergyKind kind, float amount) {
        if (player == null || kind == null || amount <= 0.0F) return;
        set(player, kind, get(player, kind) + amount);
    }

    /** Empties a full bar; a bar that is not full is left alone and the call fails. */
    public static boolean spendAll(ServerPlayer player, EnergyKind kind) {
        if (!hasAccess(player, kind) || get(player, kind) < MAX) return false;
        set(player, kind, 0.0F);
        return true;
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        if (APIRegistry.perms == null) return;
        for (EnergyKind kind : EnergyKind.values()) {
            APIRegistry.perms.registerPermission(kind.node, DefaultPermissionLevel.NONE,
                    "Use " + kind.name().toLowerCase(java.util.Locale.ROOT) + " energy");
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ++tickCounter % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            for (EnergyKind kind : EnergyKind.values()) {
                if (hasAccess(player, kind)) refund(player, kind, REGEN_PER_SECOND);
            }
        }
    }
}
