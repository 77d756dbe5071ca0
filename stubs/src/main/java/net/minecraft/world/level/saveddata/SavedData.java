// Stand-in for the host's saved data: a level's extra data that mods keep beside its blocks.
package net.minecraft.world.level.saveddata;

/**
 * Data a mod keeps with a level. The stand-in's levels live in memory, so the data lives as long
 * as its level; marking it dirty records that it changed, as it tells the real host to write it.
 */
public abstract class SavedData {

    private boolean dirty;

    /** m_77762_: setDirty. */
    public void m_77762_() {
        dirty = true;
    }

    /** m_77764_: isDirty. */
    public boolean m_77764_() {
        return dirty;
    }
}
