package net.bravotec.shuruisutilities.compat.sophisticatedbackpacks;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries Sophisticated Backpacks contents with a backpack item when it changes hands or servers.
 * The backpack mod keeps contents in its own world store, keyed by the backpack's
 * {@code contentsUuid}; this server runs without that mod, so no item carries such a key, every
 * capture is empty and there is nothing to restore.
 */
public final class SophisticatedBackpacksCompat {

    private SophisticatedBackpacksCompat() {}

    /** The stored contents of the backpacks in an item tag, keyed by backpack id; empty for other items. */
    public static CompoundTag captureForTransfer(CompoundTag itemTag) {
        return new CompoundTag();
    }

    /** Puts captured contents back into the backpack store on this server. */
    public static void restoreToStore(CompoundTag captured) {
    }

    /** Hands captured contents to their new owner's store. */
    public static void deliverToStore(CompoundTag captured) {
        restoreToStore(captured);
    }

    /** The contents of every backpack the player carries, for their vault row; null when they carry none. */
    public static CompoundTag captureForVault(CompoundTag playerData, UUID player) {
        return null;
    }

    public static void applyFromVault(ServerPlayer player, CompoundTag backpacks) {
        restoreToStore(backpacks);
    }

    /** Whether two captures of one backpack hold the same items. */
    public static boolean sameStoredItems(CompoundTag a, CompoundTag b) {
        return a.equals(b);
    }

    /** Removes backpacks that now live on another server from this server's store. */
    public static void clearFromStore(Collection<UUID> backpacks) {
    }

    /** The item entries of one captured backpack. */
    public static int countStoredItems(CompoundTag captured) {
        return captured.m_128437_("Items", Tag.TAG_COMPOUND).size();
    }
}
