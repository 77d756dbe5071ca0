/*
 * Keeps one charge percent per player UUID in a single static map; a player without an entry reads
 * 0.
 */
package net.bravotec.shuruisutilities.compat.dmz;

import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** How far each player's current technique has charged, in percent. */
public final class ChargeState {

    /**
     * This is a plain, unsynchronized HashMap. An entry stays until clearCharge removes it, rather
     * than being reset to zero.
     */
    private static final Map<UUID, Float> PERCENT = new HashMap<>();

    private ChargeState() {
    }

    public static float get(ServerPlayer player) {
        return PERCENT.getOrDefault(player.m_20148_(), 0.0F);
    }

    public static void set(ServerPlayer player, float percent) {
        PERCENT.put(player.m_20148_(), percent);
    }

    public static void clearCharge(ServerPlayer player) {
        PERCENT.remove(player.m_20148_());
    }
}
