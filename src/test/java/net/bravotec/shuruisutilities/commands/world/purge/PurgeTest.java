/*
 * Builds a region file by hand with four chunks of known InhabitedTime and block entities, starts
 * a server on that world with a warp over one of them, and checks what /purgechunks and /rg prune
 * report and delete. Whether a chunk survives is read straight from the file's location table: an
 * entry of 0 means the chunk is no longer stored.
 */
package net.bravotec.shuruisutilities.commands.world.purge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/** /purgechunks and /rg prune on real region files: what is deleted, and what the protections keep. */
class PurgeTest extends TestServer {

    /**
     * Shared by the setup, which writes the file, and by header, which reads it after a purge.
     */
    static Path region;

    @BeforeAll
    static void start() throws Exception {
        Path dir = freshDir("purge-test");
        // Region (1,0) holds chunk x 32 to 63, which includes 32, 33, 34 and 60.
        region = dir.resolve("world/region/r.1.0.mca");
        Files.createDirectories(region.getParent());
        // Chunks of region (1,0): one barely visited, one lived in, one with a chest, one under a warp.
        writeRegion(region, new int[] {32, 33, 34, 60}, new long[] {10, 5000, 10, 0}, new boolean[] {false, false, true, false});
        // This server also has a store link, for /buy.
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        Files.writeString(dir.resolve("config/dmz_ragnarok/Core.toml"), "[Misc]\nStoreUrl = \"https://store.example.net\"\n");
        start(dir, "Op");
        // The warp at block x 968 lies in chunk 968 / 16 = 60, the fourth chunk; Op then moves
        // back to the origin, away from every chunk written.
        run(":op Op", ":tp Op 968 -60 8", ":as Op warp set far", ":tp Op 0 -60 0");
    }

    /** Writes chunks (x, 0) of one region file with the given InhabitedTime and block entities. */
    static void writeRegion(Path file, int[] xs, long[] inhabited, boolean[] blockEntities) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            // The first 8192 bytes are the two 4096-byte tables, location and timestamps, left at
            // zero so that unwritten chunks read as absent.
            raf.setLength(8192);
            for (int i = 0; i < inhabited.length; i++) {
                CompoundTag root = new CompoundTag();
                root.m_128356_("InhabitedTime", inhabited[i]);
                ListTag be = new ListTag();
                // One empty compound is enough to make the block entity list non-empty.
                if (blockEntities[i]) be.add(new CompoundTag());
                root.m_128365_("block_entities", be);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                    NbtIo.write(root, out);
                }
                // Chunk i takes the single sector 2 + i, after the two table sectors.
                int sector = 2 + i;
                raf.seek(sector * 4096L);
                // The length field counts the compression type byte as well, hence the + 1; type 2
                // is zlib, the format DeflaterOutputStream writes.
                raf.writeInt(bytes.size() + 1);
                raf.writeByte(2);
                raf.write(bytes.toByteArray());
                // Pads the file to the end of the sector just written.
                raf.setLength((sector + 1) * 4096L);
                raf.seek(RegionFileAccess.index(xs[i], 0) * 4L);
                // A location entry holds the sector offset above the low byte and the sector count
                // in it: chunk 32 in sector 2 gives 2 << 8 | 1 = 513.
                raf.writeInt(sector << 8 | 1);
            }
        }
    }

    /**
     * Returns the raw location entry for chunk (chunkX, 0); 0 means deleted.
     */
    static int header(int chunkX) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(region.toFile(), "r")) {
            raf.seek(RegionFileAccess.index(chunkX, 0) * 4L);
            return raf.readInt();
        }
    }

    static List<String> runUntil(String line, String done) {
        List<String> out = run(line);
        // Waits up to 40 more times for a line containing done, and returns anyway, so a purge
        // that never ends fails the caller's assertion with the whole output.
        for (int i = 0; i < 40 && out.stream().noneMatch(l -> l.contains(done)); i++) out.addAll(run(":wait 5"));
        return out;
    }

    @Test
    void buyShowsTheStoreLink() {
        List<String> out = run(":as Op buy");
        // The link comes from the Core.toml written before the start.
        assertTrue(out.contains("[Op] Visit the server store:") && out.contains("[Op] https://store.example.net"), String.join("\n", out));
    }

    @Test
    void dryRunThenConfirmDeletesOnlyUnprotectedChunks() throws Exception {
        List<String> dry = runUntil("purgechunks minecraft:overworld", "Nothing was changed");
        // Of the four chunks, only chunk 32 is barely visited and unprotected, so the dry run
        // counts 1.
        assertTrue(dry.stream().anyMatch(l -> l.contains("1 chunk")), String.join("\n", dry));
        assertNotEquals(0, header(32), "a dry run changes nothing");
        List<String> prune = runUntil("rg prune", "Nothing was changed");
        assertTrue(prune.stream().anyMatch(l -> l.contains("1 chunk")), String.join("\n", prune));
        // "eleted" matches the finish line whether it starts with a capital or not.
        List<String> out = runUntil("purgechunks minecraft:overworld confirm", "eleted");
        assertEquals(0, header(32), "the barely visited chunk is gone:\n" + String.join("\n", out));
        assertNotEquals(0, header(33), "a lived-in chunk stays");
        assertNotEquals(0, header(34), "a chunk with a block entity stays");
        assertNotEquals(0, header(60), "a chunk near a warp stays");
    }
}
