// Stand-in for DragonMineZ's transformation helper.
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

/** Which forms a player may take. */
public final class TransformationsHelper {

    private TransformationsHelper() {}

    /** The forms of the race's group that the player's level has unlocked; empty for an unknown group. */
    public static List<FormConfig.FormData> getUnlockedForms(StatsData stats, String race, String group) {
        List<FormConfig.FormData> unlocked = new ArrayList<>();
        FormConfig config = ConfigManager.getAllFormsForRace(race).get(group);
        if (config == null) return unlocked;
        for (FormConfig.FormData form : config.getForms().values()) {
            if (form.getRequiredLevel() <= stats.getLevel()) unlocked.add(form);
        }
        return unlocked;
    }
}
