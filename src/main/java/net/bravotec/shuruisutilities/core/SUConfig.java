package net.bravotec.shuruisutilities.core;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;

/**
 * The SU core's own settings, in {@code config/dmz_ragnarok/Core.toml}. The values are baked into
 * the static fields that the commands and handlers read.
 */
public class SUConfig extends ConfigLoaderBase {

    private static final ConfigData data = new ConfigData("Core", null, new ForgeConfigSpec.Builder());

    /** The server's store link for /buy; blank means none is set. */
    public static String storeUrl = "";
    /** Dragon wishes granted before wish tracking arms the shadow dragon event. */
    public static int wishTrackingThreshold = 7;
    /** How far a player's battle power may lie from a region NPC's for it to attack unprompted. */
    public static double npcRegionAutoAggroBpFraction = 0.25;
    /** Seconds of warning before /clearitems warn clears dropped items; 0 means none is set. */
    public static int itemClearWarnSeconds = 30;

    private static ForgeConfigSpec.ConfigValue<String> cfgStoreUrl;
    private static ForgeConfigSpec.IntValue cfgWishTrackingThreshold;
    private static ForgeConfigSpec.DoubleValue cfgNpcRegionAutoAggroBpFraction;
    private static ForgeConfigSpec.IntValue cfgItemClearWarnSeconds;

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        BUILDER.push("Misc");
        cfgStoreUrl = BUILDER
                .comment("Link shown by /buy (also /store and /shop). Leave empty when the server has no store.")
                .define("StoreUrl", "");
        cfgWishTrackingThreshold = BUILDER
                .comment("Dragon wishes granted before wish tracking arms the shadow dragon event.")
                .defineInRange("WishTrackingThreshold", 7, 1, 1000);
        cfgNpcRegionAutoAggroBpFraction = BUILDER
                .comment("An NPC region mob attacks a survival player unprompted only when the player's battle power",
                        "lies within the mob's battle power times (1 +/- this fraction). 1.0 or more: any player.")
                .defineInRange("NpcRegionAutoAggroBpFraction", 0.25, 0.0, 1.0);
        cfgItemClearWarnSeconds = BUILDER
                .comment("Seconds players are warned before /clearitems warn removes dropped items. 0: no countdown.")
                .defineInRange("ItemClearWarnSeconds", 30, 0, 3600);
        BUILDER.pop();
    }

    @Override
    public void bakeConfig(boolean reload) {
        storeUrl = cfgStoreUrl.get().trim();
        wishTrackingThreshold = cfgWishTrackingThreshold.get();
        npcRegionAutoAggroBpFraction = cfgNpcRegionAutoAggroBpFraction.get();
        itemClearWarnSeconds = cfgItemClearWarnSeconds.get();
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
