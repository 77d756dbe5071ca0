/*
 * Copies the guild config's salvage rates, scan height, raid-win ticket reward and per-block rate
 * overrides into a plain object the admin guild screen edits.
 */
package net.bravotec.shuruisutilities.guilds.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.bravotec.shuruisutilities.guilds.GuildManager;

/** The salvage and ticket settings the admin guild screen edits. */
public class GuildSalvageConfigView {
    public double containerRate;
    public double blockRate;
    public int scanHeightAbove;
    public int winTicketReward;
    public Map<String, Double> blockRateOverrides = new LinkedHashMap<>();

    public static GuildSalvageConfigView from(GuildManager.Config cfg) {
        GuildSalvageConfigView v = new GuildSalvageConfigView();
        v.containerRate = cfg.salvageContainerRate;
        v.blockRate = cfg.salvageBlockRate;
        v.scanHeightAbove = cfg.salvageScanHeightAbove;
        v.winTicketReward = cfg.raidWinTicketReward;
        // The overrides go into this view's own map, so editing them here leaves the config's map
        // untouched.
        v.blockRateOverrides.putAll(cfg.salvageBlockRateOverrides);
        return v;
    }
}
