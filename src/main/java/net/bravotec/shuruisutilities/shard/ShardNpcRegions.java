package net.bravotec.shuruisutilities.shard;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;

/**
 * NPC regions synced between shards through the shared database.
 *
 * <p>The key is the lowercased region NAME, so regions with the same name on
 * different open-worlds share the same slot.</p>
 */
public final class ShardNpcRegions extends ShardRegionSync {

    /**
     * The only instance. The static entry points delegate to it.
     */
    private static final ShardNpcRegions INSTANCE = new ShardNpcRegions();

    private ShardNpcRegions() { }

    /** Run one sync cycle. */
    public static void tick() { INSTANCE.runCycle(); }

    /** Publish local NPC-region changes. */
    public static void onLocalSave() { INSTANCE.publishLocalChanges(); }

    /** Whether the shared DB should carry NPC regions at all. */
    public static boolean active() { return ShardSync.active(); }

    @Override protected String label() { return "npc region"; }

    @Override protected String dataTable() { return ShardConfig.table("npcregion"); }

    @Override protected String migrationTable() { return ShardConfig.table("npcregion_migration"); }

    @Override
    protected Map<String, String> snapshotLocal() {
        Map<String, String> out = new LinkedHashMap<>();
        for (NpcRegion r : ModuleNpcRegion.getManager().all()) {
            if (r != null && r.name != null) {
                // The lowercased key makes "Spawn" and "spawn" share one slot. The value is the
                // whole region as JSON.
                out.put(r.name.toLowerCase(Locale.ROOT), DataManager.getGson().toJson(r));
            }
        }
        return out;
    }

    @Override
    protected void applyLive(String key, String json) {
        NpcRegion r = DataManager.getGson().fromJson(json, NpcRegion.class);
        // JSON that parses to null is ignored.
        if (r == null) return;
        r.sanitize();
        ModuleNpcRegion.getManager().put(r);
    }

    @Override
    protected void applyDelete(String key) {
        // The key arrives lowercased, not in the region's original spelling.
        ModuleNpcRegion.getManager().delete(key);
    }
}
