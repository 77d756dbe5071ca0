package net.bravotec.shuruisutilities.airdrop;

import java.util.ArrayList;
import java.util.List;

import net.bravotec.shuruisutilities.npcregion.CustomDrop;

/** Server-wide airdrop configuration. */
public class AirdropConfig {

    /** Master switch. */
    public boolean enabled = false;
    /** Minimum minutes between automatic drops. */
    public int minIntervalMinutes = 30;
    /** Maximum minutes between automatic drops. */
    public int maxIntervalMinutes = 60;
    /** Regions an airdrop may land in. */
    public List<String> regions = new ArrayList<>();
    /** Server-wide loot pool (same CustomDrop shape as region chests). */
    public List<CustomDrop> loot = new ArrayList<>();
    /** Global announcement with {x},{y},{z} tokens for the drop position. */
    public String announcement = "&6An airdrop has landed at &e{x}, {y}, {z}&6! First come, first served!";
    /** Whether an XP ding plays when a drop lands. */
    public boolean playXpDing = true;
    /** Also play the region-announcement sound. */
    public boolean playLegacyRegionSound = false;

    /**
     * Normalises values loaded from disk: null lists become empty, blank region names and null
     * drops are removed, a null announcement becomes empty, and the interval is forced to 1 <= min
     * <= max.
     */
    public void sanitize() {
        if (regions == null) regions = new ArrayList<>();
        regions.removeIf(r -> r == null || r.isBlank());
        if (loot == null) loot = new ArrayList<>();
        loot.removeIf(d -> d == null);
        if (announcement == null) announcement = "";
        minIntervalMinutes = Math.max(1, minIntervalMinutes);
        // This must run after the min clamp. With min 0 and max 0 the result is 1/1, and with min
        // 90 and max 60 it is 90/90.
        maxIntervalMinutes = Math.max(minIntervalMinutes, maxIntervalMinutes);
    }
}
