/*
 * Decides which stored chunks of one dimension can be dropped, and optionally drops them. snapshot
 * runs on the calling thread: it flushes the level, finds the region folder and builds a fixed set
 * of protected chunk keys from guild claims and homes, regions, NPC regions, jails, warps, spawn,
 * forced chunks and players. start hands run to a daemon thread, which inspects each listed .mca
 * file through RegionFileAccess, filters chunks and tallies counters. In apply mode each file's
 * deletions are queued through TaskRegistry while the scanning thread waits, and messages and the
 * completion callback are queued the same way.
 */
package net.bravotec.shuruisutilities.commands.world.purge;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.core.misc.TaskRegistry;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.jail.JailPoint;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.regions.ModuleRegions;
import net.bravotec.shuruisutilities.regions.Region;
import net.bravotec.shuruisutilities.teleport.commands.CommandWarp;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Scans one dimension's region files on a background thread and either reports how many
 * chunks would be deleted (dry run) or actually deletes them (apply). Deletions themselves
 * are carried out on the server thread.
 */
public final class ChunkPurgeJob {

    /**
     * Only names of the form r.<x>.<z>.mca are scanned; the captured integers are region
     * coordinates, each region spanning 32x32 chunks, so r.-1.2.mca covers chunk X -32..-1 and Z
     * 64..95.
     */
    private static final Pattern MCA = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private final File regionDir;
    private final String dimId;
    private final boolean apply;
    private final ChunkPurgeConfig config;
    /**
     * Packed chunk keys captured once in snapshot; claims, players or forced chunks that change
     * during the scan are not reflected here.
     */
    private final Set<Long> protectedChunks;
    private final Reporter reporter;
    /**
     * Should be set before start, since run reads it only in its finally block.
     */
    private Runnable onComplete;

    /**
     * Tallies written by the scanning thread and, in apply mode, by the server-side deletion task;
     * the wait in applyDeletions orders those writes before the next read. In a dry run deleted
     * counts would-be deletions.
     */
    private long examined;
    private long skippedProtected;
    private long skippedNearProtected;
    private long skippedLoaded;
    private long skippedInhabited;
    private long skippedBlockEntities;
    private long skippedAbsent;
    private long deleted;
    private long bytesReclaimed;

    private ChunkPurgeJob(File regionDir, String dimId, boolean apply,
                          ChunkPurgeConfig config, Set<Long> protectedChunks, Reporter reporter) {
        this.regionDir = regionDir;
        this.dimId = dimId;
        this.apply = apply;
        this.config = config;
        this.protectedChunks = protectedChunks;
        this.reporter = reporter;
    }

    /**
     * Builds a job for the dimension, or null (after reporting why) if there is
     * nothing on disk to purge yet.
     */
    public static ChunkPurgeJob snapshot(ServerLevel level, boolean apply, ChunkPurgeConfig config, Reporter reporter) {
        // Compared exactly against the dimension strings stored in claims, regions, jails and
        // warps, and later turned back into a level key in applyDeletions.
        String dimId = level.m_46472_().m_135782_().toString();

        // Flush in-memory chunk data onto disk first so the region files are current.
        level.m_8643_(null, true, false);

        // The level storage handle is read from a private server field by reflection; its
        // per-dimension folder holds the region subfolder checked below.
        LevelStorageSource.LevelStorageAccess storage =
                ObfuscationReflectionHelper.getPrivateValue(MinecraftServer.class, level.m_7654_(), "f_129744_");
        File dimDir = storage.m_197394_(level.m_46472_()).toFile();
        File regionDir = new File(dimDir, "region");
        if (!regionDir.isDirectory()) {
            reporter.line("No region data on disk for " + dimId + " yet. Nothing to purge.");
            return null;
        }

        // Filled completely on this thread before start, so the scanning thread only ever reads
        // it.
        Set<Long> protectedChunks = new HashSet<>();
        collectProtectedChunks(level, dimId, config, protectedChunks);

        return new ChunkPurgeJob(regionDir, dimId, apply, config, protectedChunks, reporter);
    }

    /**
     * Adds keys for everything that must survive; overlapping areas collapse because out is a set.
     * Block coordinates become chunk coordinates with >> 4, which floors negatives: block -1 lands
     * in chunk -1 and block 31 in chunk 1.
     */
    private static void collectProtectedChunks(ServerLevel level, String dimId, ChunkPurgeConfig config, Set<Long> out) {
        // Claimed guild land, stored as "dimension;chunkX;chunkZ", plus a radius around guild homes.
        for (Guild g : GuildManager.allGuilds()) {
            for (String claim : g.claims) {
                addClaimKey(dimId, claim, out);
            }
            // Homes in other dimensions are skipped here; claims for other dimensions are filtered
            // inside addClaimKey.
            if (g.home != null && dimId.equals(g.home.getDimension())) {
                addRadius(out, g.home.getBlockX() >> 4, g.home.getBlockZ() >> 4, config.spawnProtectionChunkRadius);
            }
        }

        // Region protection zones.
        for (Region r : ModuleRegions.getManager().all()) {
            if (!dimId.equals(r.dim)) continue;
            // Region bounds are block coordinates; converting each corner covers every chunk the
            // box touches, even partly.
            addBox(out, r.minX >> 4, r.minZ >> 4, r.maxX >> 4, r.maxZ >> 4);
        }

        // NPC region boxes.
        for (NpcRegion nr : ModuleNpcRegion.getManager().all()) {
            if (!dimId.equals(nr.dim)) continue;
            for (NpcRegion.Box b : nr.boxes) {
                addBox(out, b.minX >> 4, b.minZ >> 4, b.maxX >> 4, b.maxZ >> 4);
            }
        }

        // Jails, warps, and the default spawn each protect a radius.
        for (JailPoint jp : JailModule.getJails().values()) {
            if (jp != null && dimId.equals(jp.getDimension())) {
                addRadius(out, jp.getBlockX() >> 4, jp.getBlockZ() >> 4, config.spawnProtectionChunkRadius);
            }
        }
        for (WarpPoint w : CommandWarp.getWarps().values()) {
            if (w != null && dimId.equals(w.getDimension())) {
                addRadius(out, w.getBlockX() >> 4, w.getBlockZ() >> 4, config.spawnProtectionChunkRadius);
            }
        }
        BlockPos spawn = level.m_220360_();
        addRadius(out, spawn.m_123341_() >> 4, spawn.m_123343_() >> 4, config.spawnProtectionChunkRadius);

        // Forced chunks never get deleted, and their neighborhood is off-limits too.
        LongSet forced = level.m_8902_();
        LongIterator forcedIterator = forced.iterator();
        while (forcedIterator.hasNext()) {
            long key = forcedIterator.nextLong();
            // Each forced key is unpacked into X and Z and grown by the loaded-chunk margin;
            // margin 2 gives a 5x5 square around each forced chunk.
            addRadius(out, ChunkPos.m_45592_(key),
                    ChunkPos.m_45602_(key), config.loadedChunkMarginRadius);
        }

        // Protect each player's view distance plus a margin.
        int viewDistance = Math.max(2, level.m_7654_().m_6846_().m_11312_());
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos pos = p.m_146902_();
            // Radius is view distance, floored at 2, plus the margin: view distance 10 and margin
            // 2 protect a 25x25 square per player. Only players in this level at snapshot time
            // count.
            addRadius(out, pos.f_45578_, pos.f_45579_, viewDistance + config.loadedChunkMarginRadius);
        }
    }

    /**
     * Splits at the first and last ';'. A key starting with ';', holding a single ';', or naming
     * another dimension is ignored; in the overworld "minecraft:overworld;3;-5" adds chunk (3,-5),
     * while "a;1;2;3" fails to parse "1;2" and is skipped.
     */
    private static void addClaimKey(String dimId, String claimKey, Set<Long> out) {
        int firstSep = claimKey.indexOf(';');
        int lastSep = claimKey.lastIndexOf(';');
        if (firstSep <= 0 || lastSep <= firstSep) return;
        String cdim = claimKey.substring(0, firstSep);
        if (!dimId.equals(cdim)) return;
        try {
            int cx = Integer.parseInt(claimKey.substring(firstSep + 1, lastSep));
            int cz = Integer.parseInt(claimKey.substring(lastSep + 1));
            out.add(ChunkPos.m_45589_(cx, cz));
        } catch (NumberFormatException ignored) {
            // Skip a malformed claim key rather than abort the whole scan.
        }
    }

    /**
     * Inclusive on both ends: equal mins and maxes add exactly one chunk, and a min above its max
     * adds none.
     */
    private static void addBox(Set<Long> out, int cMinX, int cMinZ, int cMaxX, int cMaxZ) {
        for (int cx = cMinX; cx <= cMaxX; cx++) {
            for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                out.add(ChunkPos.m_45589_(cx, cz));
            }
        }
    }

    /**
     * Adds a (2r+1)x(2r+1) square, not a circle: radius 8 gives 17x17 = 289 keys, radius 0 only
     * the centre, a negative radius nothing.
     */
    private static void addRadius(Set<Long> out, int centerChunkX, int centerChunkZ, int radius) {
        for (int cx = centerChunkX - radius; cx <= centerChunkX + radius; cx++) {
            for (int cz = centerChunkZ - radius; cz <= centerChunkZ + radius; cz++) {
                out.add(ChunkPos.m_45589_(cx, cz));
            }
        }
    }

    /**
     * Returns this so it can be chained before start; run queues the callback through
     * TaskRegistry.runLater when the scan ends.
     */
    public ChunkPurgeJob onComplete(Runnable callback) {
        this.onComplete = callback;
        return this;
    }

    public void start() {
        // Non-alphanumeric characters become underscores, so minecraft:the_nether yields
        // SU-ChunkPurge-minecraft_the_nether. As a daemon the thread does not hold up JVM exit.
        Thread t = new Thread(this::run, "SU-ChunkPurge-" + dimId.replaceAll("[^a-zA-Z0-9]", "_"));
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        try {
            // listFiles gives null if the folder cannot be listed; that and an empty folder both
            // end with one message, and onComplete still runs via finally.
            File[] files = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
            if (files == null || files.length == 0) {
                report("No region files found for " + dimId + ".");
                return;
            }

            int fileCounter = 0;
            int unreadable = 0;
            for (File file : files) {
                try {
                    scanRegionFile(file);
                } catch (Exception e) {
                    // One corrupt or truncated region file must not abort the whole dimension scan.
                    unreadable++;
                    LoggingHandler.sulog.warn("[ChunkPurge] skipping unreadable region {} in {}: {}",
                            file.getName(), dimId, e.toString());
                }
                fileCounter++;
                // Yields for 1 ms after every regionFilesPerBatch files: with 4 it pauses after
                // files 4, 8, 12 and so on, and 0 or less is treated as 1.
                if (fileCounter % Math.max(1, config.regionFilesPerBatch) == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                        // The scan carries on after an interrupt; with the flag restored, later
                        // sleeps throw at once, so no further pauses happen.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (unreadable > 0) {
                report("  Skipped " + unreadable + " unreadable region file(s) in " + dimId + ".");
            }
            // Reached only when the loop finishes; an Error escaping scanRegionFile bypasses the
            // per-file catch and is reported as a failure instead.
            reportSummary();
        } catch (Throwable e) {
            LoggingHandler.sulog.error("[ChunkPurge] scan failed for " + dimId, e);
            report("Chunk purge failed for " + dimId + ": " + e);
        } finally {
            // Always signal completion, even when the scan failed.
            if (onComplete != null) {
                TaskRegistry.runLater(onComplete);
            }
        }
    }

    private void scanRegionFile(File file) throws Exception {
        Matcher m = MCA.matcher(file.getName());
        // Files ending in .mca that do not fit the pattern are skipped without touching any
        // counter.
        if (!m.matches()) return;
        int regionX = Integer.parseInt(m.group(1));
        int regionZ = Integer.parseInt(m.group(2));

        // Each entry is {localIndex, chunkX, chunkZ}; candidates are gathered with the file open
        // read-only and written afterwards in one pass.
        List<int[]> deletable = new ArrayList<>();
        long fileLength = file.length();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            for (int local = 0; local < RegionFileAccess.ENTRIES; local++) {
                // Slots run X-first in rows of 32: local 33 in region (-1,-1) is chunk (-31,-31),
                // matching RegionFileAccess.index.
                int chunkX = regionX * 32 + (local % 32);
                int chunkZ = regionZ * 32 + (local / 32);
                RegionFileAccess.ChunkInfo info = RegionFileAccess.inspect(raf, fileLength, local);
                // Empty slots count as skippedAbsent rather than examined, so examined equals the
                // number of stored chunks.
                if (!info.present) {
                    skippedAbsent++;
                    continue;
                }
                examined++;

                long key = ChunkPos.m_45589_(chunkX, chunkZ);
                // Filters run in a fixed order and a chunk is counted under the first that rejects
                // it, so the skip counters never overlap.
                if (protectedChunks.contains(key)) {
                    skippedProtected++;
                    continue;
                }
                // Chunks RegionFileAccess could not parse come back with Long.MAX_VALUE ticks, so
                // they are always kept and counted here as inhabited.
                if (info.inhabitedTicks >= config.inhabitedTicksThreshold) {
                    skippedInhabited++;
                    continue;
                }
                // With the option off, block entities play no part in the decision.
                if (config.skipChunksWithBlockEntities && info.hasBlockEntities) {
                    skippedBlockEntities++;
                    continue;
                }
                deletable.add(new int[]{local, chunkX, chunkZ});
            }
        }

        if (deletable.isEmpty()) return;

        // A dry run skips the loaded-chunk check made during apply, so its count can exceed what
        // apply later deletes.
        if (!apply) {
            deleted += deletable.size();
            return;
        }

        applyDeletions(file, deletable);
    }

    /**
     * Deletes this batch's chunks on the server thread and waits until that is done.
     * Chunks that are loaded by then are skipped.
     */
    private void applyDeletions(File file, List<int[]> deletable) {
        // done is the monitor and finished the flag set under it; looping on the flag handles
        // spurious wakeups and a task that finishes before this thread starts waiting.
        final Object done = new Object();
        final boolean[] finished = {false};
        TaskRegistry.runLater(() -> {
            // The level is looked up again from dimId; if it is null the loaded check is skipped
            // and every listed chunk is deleted.
            ServerLevel level = ServerLifecycleHooks.getCurrentServer()
                    .m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_,
                            new ResourceLocation(dimId)));
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                for (int[] entry : deletable) {
                    int local = entry[0];
                    int chunkX = entry[1];
                    int chunkZ = entry[2];
                    // Checked at delete time rather than scan time, since players may have moved
                    // since the snapshot.
                    if (level != null && level.m_7726_().m_5563_(chunkX, chunkZ)) {
                        skippedLoaded++;
                        continue;
                    }
                    // deleteChunk zeroes only header entries and returns sector count times 4096,
                    // so bytesReclaimed counts whole sectors while the .mca file length stays the
                    // same.
                    bytesReclaimed += RegionFileAccess.deleteChunk(raf, local);
                    deleted++;
                }
            } catch (Exception e) {
                // A failure partway leaves the earlier chunks of this file deleted and counted;
                // the rest are neither deleted nor counted.
                LoggingHandler.sulog.error("[ChunkPurge] delete pass failed for " + file.getName(), e);
            } finally {
                // Runs even if the task throws, so the waiting scanner is always released.
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        // Blocks the scanning thread until this file's deletions are done, so files are handled
        // one at a time and counters are settled before the next file.
        synchronized (done) {
            while (!finished[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Stops waiting on interrupt; the queued task still runs and updates the
                    // counters later.
                    return;
                }
            }
        }
    }

    private void reportSummary() {
        report("Chunk purge " + (apply ? "COMPLETE" : "DRY RUN") + " for " + dimId);
        report("  Examined: " + examined + " stored chunks (" + skippedAbsent + " empty slots ignored)");
        report("  Skipped, claimed/region/near a protected point: " + skippedProtected);
        report("  Skipped, above inhabited-time threshold: " + skippedInhabited);
        report("  Skipped, contains block entities: " + skippedBlockEntities);
        if (skippedLoaded > 0) {
            report("  Skipped, became loaded during the run: " + skippedLoaded);
        }
        // The same deleted counter is shown as DELETED when applying and WOULD DELETE in a dry
        // run.
        if (apply) {
            report("  DELETED: " + deleted + " chunks, about " + humanBytes(bytesReclaimed) + " reclaimed.");
            report("  Deleted terrain is gone permanently and will regenerate when next visited.");
        } else {
            report("  WOULD DELETE: " + deleted + " chunks. Nothing was changed.");
            report("  Re-run with 'confirm' to delete. This is irreversible and any unclaimed builds here would be lost.");
        }
    }

    private void report(String message) {
        // Every message, the summary included, is handed to TaskRegistry.runLater rather than
        // calling the reporter from the scanning thread.
        TaskRegistry.runLater(() -> reporter.line(message));
    }

    /**
     * Uses 1024-based units and truncates below a gigabyte: 1536 prints 1 KB, 5242879 prints 4 MB,
     * and 5368709120 prints 5.0 GB, Locale.ROOT keeping the dot.
     */
    private static String humanBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Takes one readable line per call; the job calls it directly in snapshot and otherwise only
     * through report.
     */
    public interface Reporter {
        void line(String message);
    }
}
