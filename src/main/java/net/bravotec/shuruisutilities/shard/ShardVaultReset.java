package net.bravotec.shuruisutilities.shard;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * A one-shot, OPERATOR-TRIGGERED purge of the player-vault table.
 *
 * <h3>How it is triggered</h3>
 * The operator places {@value #FLAG} in the mod's directory. On server start,
 * if the file is there and the shard network is active, every vault row is
 * first written to a {@code vault-purge-<millis>.nbt} file in the same
 * directory and the table is then emptied. The flag is deleted only once the
 * purge has run, so a failed purge is tried again on the next start.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardVaultReset {

    private static final String FLAG = "vault-purge-once.flag";

    private ShardVaultReset() { }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        final File flag = new File(ShuruisUtilities.getSUDirectory(), FLAG);
        if (!flag.isFile()) return;

        // Without an active network there is no vault table to purge.
        if (!ShardSync.active()) {
            // The flag is kept: deleting it here would report success for a
            // purge which never ran.
            LoggingHandler.sulog.warn("[shard] {} is present but the shard network is not active here, so there is no vault to empty. Leaving the flag alone.", FLAG);
            return;
        }

        LoggingHandler.sulog.info("[shard] {} found: emptying the player vault before anybody can log in.", FLAG);
        ShardExecutor.submit(() -> run(flag));
    }

    private static void run(final File flag) {
        try {
            final int removed = purge();
            // A return of -1 (empty table) means there is nothing left to purge, so the flag is
            // removed as well. A failed purge throws and keeps it.
            if (flag.delete()) {
                // While the flag exists every restart empties the table again,
                // so it is deleted only once we know the purge actually ran.
                LoggingHandler.sulog.info("[shard] Player vault emptied: {} row(s) removed. Every server now falls back to its own player files, which is the point of doing this.", Math.max(removed, 0));
            } else {
                LoggingHandler.sulog.warn("[shard] Vault emptied ({} row(s)) but {} could not be deleted. Remove it by hand or the next start will run this again.", Math.max(removed, 0), FLAG);
            }
        } catch (Throwable t) {
            // Not deleting the flag is the safe failure.
            LoggingHandler.sulog.error("[shard] Could not empty the player vault, so NOTHING was deleted and the flag is left armed: {}", t.toString());
        }
    }

    /** @return the number of rows removed, {@code -1} if the table was empty. */
    private static int purge() throws Exception {
        final String vault = ShardConfig.table("player_vault");

        ShardDatabase.ensureSchema();
        final Connection c = ShardDatabase.borrow();
        try {
            // 1. Dump every row to an NBT file before deleting anything.

            final ListTag rows = new ListTag();
            final List<String> uuids = new ArrayList<>();
            final List<Long> stamps = new ArrayList<>();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery(
                         "SELECT uuid, name, data, updated_at, owner_server, last_server FROM " + vault)) {
                while (rs.next()) {
                    final CompoundTag row = new CompoundTag();
                    // String.valueOf writes a NULL column as the text "null", so one missing value
                    // does not stop the dump.
                    row.m_128359_("uuid", String.valueOf(rs.getString(1)));
                    row.m_128359_("name", String.valueOf(rs.getString(2)));
                    // The BLOB is carried as a byte array, never as a string.
                    final byte[] blob = rs.getBytes(3);
                    // A NULL blob leaves "data" out of the row instead of storing an empty array.
                    if (blob != null) row.m_128382_("data", blob);

                    row.m_128356_("updated_at", rs.getLong(4));
                    row.m_128359_("owner_server", String.valueOf(rs.getString(5)));
                    row.m_128359_("last_server", String.valueOf(rs.getString(6)));
                    rows.add(row);
                    uuids.add(rs.getString(1));
                    stamps.add(rs.getLong(4));
                }
            }

            if (rows.isEmpty()) {
                LoggingHandler.sulog.info("[shard] The player vault was already empty; nothing to do.");
                // -1 tells an empty table apart from a DELETE that removed zero rows.
                return -1;
            }

            final CompoundTag out = new CompoundTag();
            out.m_128365_("rows", rows);
            out.m_128356_("taken_at", System.currentTimeMillis());

            final File dump = new File(ShuruisUtilities.getSUDirectory(),
                    "vault-purge-" + System.currentTimeMillis() + ".nbt");
            try (FileOutputStream fos = new FileOutputStream(dump)) {
                NbtIo.m_128947_(out, fos);
            }
            LoggingHandler.sulog.info("[shard] Wrote {} vault row(s) to {} before deleting anything.", rows.size(), dump.getName());

            // 2. Delete exactly the rows that were dumped; rows written since stay.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + vault + " WHERE uuid = ? AND updated_at = ?")) {
                // This runs only after the dump file has been written and closed, so a failed dump
                // throws before anything is deleted.
                for (int i = 0; i < uuids.size(); i++) {
                    ps.setString(1, uuids.get(i));
                    ps.setLong(2, stamps.get(i));
                    ps.addBatch();
                }
                int removed = 0;
                for (int n : ps.executeBatch()) if (n > 0) removed += n;
                return removed;
            }
        } finally {
            ShardDatabase.release(c);
        }
    }
}
