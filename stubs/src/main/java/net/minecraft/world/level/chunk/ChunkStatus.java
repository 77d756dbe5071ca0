// Stand-in for the host's chunk generation stages; the stand-in's chunks are complete when first asked for.
package net.minecraft.world.level.chunk;

public final class ChunkStatus {
    /** f_62326_: FULL. */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
