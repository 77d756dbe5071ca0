// Stand-in for the host's named places inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** f_78182_: ROOT, the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
    /** f_78175_: PLAYER_STATS_DIR. */
    public static final LevelResource f_78175_ = new LevelResource("stats");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** m_78187_: getId, the path under the world folder. */
    public String m_78187_() {
        return id;
    }
}
