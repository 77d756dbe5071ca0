package net.bravotec.shuruisutilities.crate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** A crate: its key item and its weighted rewards. Saved in crates.json, so its fields are its saved form. */
public class Crate {
    public String name;
    /** Shown on the key, with &amp; colour codes; empty = the name. */
    public String displayName = "";
    public String keyItem = "minecraft:tripwire_hook";
    public List<CrateReward> rewards = new ArrayList<>();

    public Crate(String name) {
        this.name = name;
    }

    public int totalWeight() {
        int total = 0;
        for (CrateReward r : rewards) total += Math.max(0, r.weight);
        return total;
    }

    /** One reward, each with a chance of its weight over the total; null when no reward has weight. */
    public CrateReward roll() {
        int total = totalWeight();
        if (total <= 0) return null;
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (CrateReward r : rewards) {
            pick -= Math.max(0, r.weight);
            if (pick < 0) return r;
        }
        return null;
    }
}
