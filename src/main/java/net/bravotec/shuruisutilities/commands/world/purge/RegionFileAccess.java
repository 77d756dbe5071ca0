package net.bravotec.shuruisutilities.commands.world.purge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Minimal, read/write access to Minecraft region (.mca) files for the purge tool.
 *
 * <p>A region file holds 32x32 chunks. The first 4096 bytes are a location table of 1024
 * 4-byte entries (3-byte sector offset, 1-byte sector count), followed by a 4096-byte
 * timestamp table. Chunk data is stored in 4096-byte sectors starting at the offset. Two
 * operations are offered: read a chunk's InhabitedTime and block-entity presence to decide
 * deletability, and delete a chunk by zeroing its location and timestamp entries.</p>
 */
public final class RegionFileAccess {

    public static final int SECTOR_BYTES = 4096;
    public static final int ENTRIES = 1024;

    private RegionFileAccess() {}

    /** Index into a region's location/timestamp table for a chunk's region-local coordinates. */
    public static int index(int chunkX, int chunkZ) {
        // The mask keeps the low 5 bits even for negatives, so chunk (-1, 0) maps to index 31 and
        // chunk (0, -1) maps to index 992.
        return (chunkX & 31) + (chunkZ & 31) * 32;
    }

    public static final class ChunkInfo {
        public final boolean present;
        public final long inhabitedTicks;
        public final boolean hasBlockEntities;

        ChunkInfo(boolean present, long inhabitedTicks, boolean hasBlockEntities) {
            this.present = present;
            this.inhabitedTicks = inhabitedTicks;
            this.hasBlockEntities = hasBlockEntities;
        }

        static final ChunkInfo ABSENT = new ChunkInfo(false, 0, false);
    }

    /**
     * Reads the location entry for one chunk and, if present, parses its NBT far enough
     * to read InhabitedTime and block-entity presence. Returns {@link ChunkInfo#ABSENT}
     * for an empty table entry.
     */
    public static ChunkInfo inspect(RandomAccessFile raf, long fileLength, int localIndex) throws IOException {
        // Each location entry is 4 bytes. A header too short to hold this entry is treated as an
        // empty slot.
        long entryPos = localIndex * 4L;
        if (entryPos + 4 > fileLength) return ChunkInfo.ABSENT;
        raf.seek(entryPos);
        int location = raf.readInt();
        if (location == 0) return ChunkInfo.ABSENT;

        // Anything pointing inside the header sectors, or with a zero size, is malformed. Keep
        // it (we cannot prove it empty) rather than deleting bytes we did not understand.
        int sectorOffset = location >>> 8;
        int sectorCount = location & 0xFF;
        long payloadStart = sectorOffset * (long) SECTOR_BYTES;
        // Offsets 0 and 1 are the two header sectors. The +5 makes room for the 4-byte length and
        // the compression byte.
        if (sectorOffset < 2 || sectorCount == 0 || payloadStart + 5 > fileLength) {
            // MAX_VALUE together with block entities set fails both deletion checks, which keeps
            // the chunk.
            return new ChunkInfo(true, Long.MAX_VALUE, true);
        }

        try {
            raf.seek(payloadStart);
            int length = raf.readInt();
            int compression = raf.readUnsignedByte();
            // The length counts the compression byte plus the data, hence the length - 1 bytes
            // read and the payloadStart + 4 + length bound.
            if (length <= 1 || payloadStart + 4 + length > fileLength) {
                return new ChunkInfo(true, Long.MAX_VALUE, true);
            }
            byte[] data = new byte[length - 1];
            raf.readFully(data);

            CompoundTag root = decompress(data, compression);
            if (root == null) {
                return new ChunkInfo(true, Long.MAX_VALUE, true);
            }
            long inhabited = root.m_128454_("InhabitedTime");
            // 9 = list tag, 10 = compound tag
            boolean blockEntities = root.m_128425_("block_entities", 9)
                    && !root.m_128437_("block_entities", 10).isEmpty();
            return new ChunkInfo(true, inhabited, blockEntities);
        } catch (Exception e) {
            // Unparseable data is treated as having high activity and protected from deletion.
            return new ChunkInfo(true, Long.MAX_VALUE, true);
        }
    }

    private static CompoundTag decompress(byte[] data, int compression) throws IOException {
        // Types 1, 2 and 3 are read as GZIP, zlib and uncompressed. Any other type yields null,
        // which inspect treats as a chunk to keep.
        switch (compression) {
            case 1 -> {
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
                    return NbtIo.m_128934_(in, NbtAccounter.f_128917_);
                }
            }
            case 2 -> {
                try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
                    return NbtIo.m_128934_(in, NbtAccounter.f_128917_);
                }
            }
            case 3 -> {
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                    return NbtIo.m_128934_(in, NbtAccounter.f_128917_);
                }
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Deletes one chunk by zeroing both its location-table entry and its timestamp entry.
     * Returns the number of bytes the chunk occupied (whole sectors).
     */
    public static long deleteChunk(RandomAccessFile raf, int localIndex) throws IOException {
        // Only the two header entries are zeroed. The chunk's sectors stay in the file and nothing
        // truncates it, so the returned size is the sectors freed, not a file shrink.
        raf.seek(localIndex * 4L);
        int location = raf.readInt();
        int sectorCount = location & 0xFF;
        raf.seek(localIndex * 4L);
        raf.writeInt(0);
        // The timestamp table starts right after the 4096-byte location table.
        raf.seek(SECTOR_BYTES + localIndex * 4L);
        raf.writeInt(0);
        // A count of 3 reports 3 * 4096 = 12288 bytes.
        return sectorCount * (long) SECTOR_BYTES;
    }
}
