/*
 * Registers the StaffGoal config module, which cannot be disabled, and passes loading and baking
 * on to StaffGoalConfig. ModuleStaff and StaffGoalManager read that config's enabled flag, zone,
 * goal and exempt roles.
 */
package net.bravotec.shuruisutilities.staff;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;

/**
 * Config module for the weekly hours goal of shift roles.
 */
@SUModule(
        name = "StaffGoal",
        parentMod = ShuruisUtilities.class,
        canDisable = false,
        defaultModule = true,
        version = 1
)
public class ModuleStaffGoal extends ConfigLoaderBase {

    private static ForgeConfigSpec STAFF_GOAL_CONFIG;
    /**
     * Built once when the class is initialised, and returnData gives back this same instance on
     * every call.
     */
    private static final ConfigData data = new ConfigData("StaffGoal", STAFF_GOAL_CONFIG, new ForgeConfigSpec.Builder());

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        StaffGoalConfig.load(BUILDER, isReload);
    }

    @Override
    public void bakeConfig(boolean reload) {
        StaffGoalConfig.bakeConfig(reload);
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
