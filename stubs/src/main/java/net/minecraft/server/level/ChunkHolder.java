// Stand-in for the host's holder of a chunk being loaded; only its failure result is named.
package net.minecraft.server.level;

public final class ChunkHolder {
    private ChunkHolder() {
    }

    /** Why a chunk could not be had. */
    public interface ChunkLoadingFailure {
        /** f_140094_: UNLOADED. */
        ChunkLoadingFailure f_140094_ = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
