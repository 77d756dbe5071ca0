package net.bravotec.shuruisutilities.shard;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.regions.ModuleRegions;
import net.bravotec.shuruisutilities.regions.Region;

/**
 * Region sync across the network: supplies the engine with region snapshots, table names and how to apply changes.
 *
 * See {@link ShardRegionSync} for the conflict and delete rules.
 */
public final class ShardRegions extends ShardRegionSync {

    /**
     * The single instance shared by tick and onLocalSave, so both use the same lastPublished and
     * watermark.
     */
    private static final ShardRegions INSTANCE = new ShardRegions();

    private ShardRegions() {}

    /** Runs one sync cycle. */
    public static void tick() {
        INSTANCE.runCycle();
    }

    /** Publishes local region changes; call after a local save. */
    public static void onLocalSave() {
        INSTANCE.publishLocalChanges();
    }

    public static boolean active() {
        return ShardSync.active();
    }

    @Override
    protected String label() {
        return "region";
    }

    @Override
    protected String dataTable() {
        return ShardConfig.table("region");
    }

    @Override
    protected String migrationTable() {
        return ShardConfig.table("region_migration");
    }

    /** Keyed by the lowercased region name. */
    @Override
    protected Map<String, String> snapshotLocal() {
        // Locale.ROOT keeps the key independent of the server's default locale. Null regions and
        // regions without a name are left out.
        Map<String, String> out = new LinkedHashMap<>();
        for (Region r : ModuleRegions.getManager().all()) {
            if (r == null || r.name == null) continue;
            out.put(r.name.toLowerCase(Locale.ROOT), DataManager.getGson().toJson(r));
        }
        return out;
    }

    @Override
    protected void applyLive(String key, String json) {
        Region r = DataManager.getGson().fromJson(json, Region.class);
        // A null parse result is skipped without error.
        if (r == null) return;
        ModuleRegions.getManager().put(r);
    }

    @Override
    protected void applyDelete(String key) {
        // key is the lowercased name produced by snapshotLocal.
        ModuleRegions.getManager().delete(key);
    }
}
