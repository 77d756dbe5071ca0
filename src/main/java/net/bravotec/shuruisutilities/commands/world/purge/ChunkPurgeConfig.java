/*
 * Holds the purge thresholds that the command loads from JSON and the job reads; isPrunable
 * matches a dimension id against a list.
 */
package net.bravotec.shuruisutilities.commands.world.purge;

import java.util.ArrayList;
import java.util.List;

public class ChunkPurgeConfig {

    /**
     * A chunk is kept once its InhabitedTime reaches this value; with 200, a chunk at 199 ticks
     * may still be deleted.
     */
    public long inhabitedTicksThreshold = 200;

    public boolean skipChunksWithBlockEntities = true;

    public int spawnProtectionChunkRadius = 8;

    public int loadedChunkMarginRadius = 2;

    public int regionFilesPerBatch = 4;

    /**
     * Dimension ids accepted by {@link #isPrunable(String)}, compared case-insensitively.
     * Defaults to the three vanilla dimensions.
     */
    public List<String> prunableDimensions = new ArrayList<>(List.of(
            "minecraft:overworld",
            "minecraft:the_nether",
            "minecraft:the_end"
    ));

    public boolean isPrunable(String dimId) {
        if (dimId == null || prunableDimensions == null) {
            return false;
        }
        for (String s : prunableDimensions) {
            // Only the list entry is trimmed, not dimId, and null entries are skipped.
            if (s != null && s.trim().equalsIgnoreCase(dimId)) {
                return true;
            }
        }
        return false;
    }
}
