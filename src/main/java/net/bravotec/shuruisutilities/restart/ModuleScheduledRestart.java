/*
 * Registers the scheduled-restart feature as a module that can be disabled and is enabled by
 * default, and forwards the config loader's define and bake steps to RestartConfig while handing
 * back one shared ConfigData for the ScheduledRestart category.
 */
package net.bravotec.shuruisutilities.restart;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;

@SUModule(name = "ScheduledRestart", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleScheduledRestart extends ConfigLoaderBase {
    private static ForgeConfigSpec RESTART_CONFIG;
    private static final ConfigData data = new ConfigData("ScheduledRestart", RESTART_CONFIG, new ForgeConfigSpec.Builder());

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        // Must run before bakeConfig, because RestartConfig.bakeConfig reads the spec handles that
        // this step assigns.
        RestartConfig.load(BUILDER, isReload);
    }

    @Override
    public void bakeConfig(boolean reload) {
        RestartConfig.bakeConfig(reload);
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
