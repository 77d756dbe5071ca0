package net.bravotec.shuruisutilities.core.config;

import net.bravotec.dev.sdu.modules.ModuleCatalog;
import net.bravotec.dev.sdu.modules.SuiteModules;

/**
 * Whether a named SU feature (a part of a module, such as Prestige) runs: its switchboard key must
 * be on, and limited mode must allow it.
 */
public final class Features {

    private Features() {}

    public static boolean enabled(String suFeatureName) {
        String key = ModuleCatalog.suFeatureKey(suFeatureName);
        boolean switchedOn = key == null || SuiteModules.on(key);
        return switchedOn && PoposLimits.featureAllowed(suFeatureName);
    }
}
