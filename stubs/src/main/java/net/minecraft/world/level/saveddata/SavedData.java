// Stand-in for the host's saved data: a level's extra data that mods keep beside its blocks.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data a mod keeps with a level. Marking it dirty tells the level's storage to write it at the
 * next save, under {@code data} in a gzip NBT file of its own.
 */
public abstract class SavedData {

    private boolean dirty;

    /** m_7176_: save; the data written into the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** m_77762_: setDirty. */
    public void m_77762_() {
        dirty = true;
    }

    /** m_77764_: isDirty. */
    public boolean m_77764_() {
        return dirty;
    }

    /** m_77757_: save to the file, when dirty. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            NbtIo.m_128947_(root, out);
            dirty = false;
        } catch (IOException e) {
            System.err.println("Could not save data " + file + ": " + e);
        }
    }
}
