// Stand-in for the host's NBT size accounting while reading: counts bytes against a quota.
package net.minecraft.nbt;

public class NbtAccounter {
    /** No limit (f_128917_: UNLIMITED). */
    public static final NbtAccounter f_128917_ = new NbtAccounter(Long.MAX_VALUE);

    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** Counts bytes read; past the quota the read fails. */
    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
