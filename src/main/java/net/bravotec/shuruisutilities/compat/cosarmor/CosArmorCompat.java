package net.bravotec.shuruisutilities.compat.cosarmor;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries a player's Cosmetic Armor slots between servers with the rest of their data. The
 * cosmetic slots belong to that mod, which this server runs without, so a player has none to
 * carry and an incoming set has no slots to go into.
 */
public final class CosArmorCompat {

    private CosArmorCompat() {}

    /** The player's cosmetic slots for their vault row; null when they have none. */
    public static CompoundTag captureForVault(UUID player) {
        return null;
    }

    /** Fills the player's cosmetic slots from their vault row. */
    public static void applyFromVault(ServerPlayer player, CompoundTag cosmetics) {
    }
}
