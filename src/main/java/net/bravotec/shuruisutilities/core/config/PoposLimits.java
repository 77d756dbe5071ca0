/*
 * Decides which modules and features may run when KeyGate reports the limited key without the full
 * key. limitedMode combines the two KeyGate checks. moduleActive also requires the operator's
 * switchboard setting. enforce unregisters every registered module outside the approved set and
 * sets limitedModeEnforced. After that, featureAllowed keeps refusing even if limitedMode later
 * turns false. The approved feature set is empty, so in that state featureAllowed returns false
 * for every key.
 */
package net.bravotec.shuruisutilities.core.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.bravotec.dev.sdu.modules.ModuleCatalog;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.core.moduleLauncher.ModuleContainer;
import net.bravotec.shuruisutilities.core.moduleLauncher.ModuleLauncher;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class PoposLimits {

    private PoposLimits() {}

    public static final Set<String> POPOS_DENIED_MODULES = immutable(
            "TpBoost", "Trade", "NpcRegions", "Airdrop", "Shrine", "Hoverbikes", "Perftools", "Economy");

    public static final Set<String> POPOS_APPROVED_MODULES = immutable(
            "Protection", "Permissions", "Commands", "Chat", "Teleport", "Bounty", "Regions", "Crate", "Hologram",
            "Ranks", "TabList", "WorldBorder", "Jail", "MultiworldV2", "WEIntegrationTools", "Guilds", "BanItem",
            "SpaceTravel", "SpaceHazards", "SpacePlanets", "SpaceLayoutSync", "SpacePlanetClaims", "PlanetBuster",
            "ApophisSummon", "Patreon", "FormCosmetics");

    public static final Set<String> POPOS_APPROVED_FEATURES = immutable();

    /**
     * Set only by enforce and never cleared in this class; volatile so other threads see the
     * change.
     */
    private static volatile boolean limitedModeEnforced = false;

    public static boolean limitedMode() {
        return KeyGate.poposKeyPresent() && !KeyGate.present();
    }

    public static boolean moduleActive(String name) {
        if (!operatorEnabled(name)) return false;
        // In limited mode an operator-enabled "Economy" yields false, while "Protection" yields
        // true; outside limited mode only the operator setting counts.
        return !limitedMode() || POPOS_APPROVED_MODULES.contains(name);
    }

    private static boolean operatorEnabled(String name) {
        try {
            String key = ModuleCatalog.suModuleKey(name);
            // A name the catalog cannot map counts as enabled.
            return key == null || SuiteModules.on(key);
        } catch (Throwable t) {
            // Any failure reading the switchboard also counts as enabled, so a broken catalog
            // never blocks a module here.
            return true;
        }
    }

    public static boolean approvedUnlocked() {
        // The approved set is unlocked either by the full unlock or by limited mode.
        return KeyGate.unlocked() || limitedMode();
    }

    public static boolean featureAllowed(String key) {
        // Returns true unless limited mode is currently on or has been enforced earlier.
        if (!limitedModeEnforced && !limitedMode()) return true;
        return POPOS_APPROVED_FEATURES.contains(key);
    }

    public static void enforce() {
        if (!limitedMode()) return;
        limitedModeEnforced = true;

        Set<String> restrictedModules = new LinkedHashSet<>();
        // Iterates a copy of the keys, because unregister is called on the launcher inside the
        // loop. Only modules registered at this moment are affected.
        Set<String> registered = new LinkedHashSet<>(ModuleLauncher.getModuleMap().keySet());
        for (String moduleName : registered) {
            // Restriction is decided by the approved list alone, so a module in neither list is
            // also restricted.
            if (POPOS_APPROVED_MODULES.contains(moduleName)) continue;
            ModuleContainer container = ModuleLauncher.getModuleContainer(moduleName);
            if (container == null) continue;
            // The container is marked unloadable before it is unregistered.
            container.isLoadable = false;
            ModuleLauncher.instance.unregister(moduleName);
            restrictedModules.add(moduleName);
        }

        LoggingHandler.sulog.warn("[shuruisutilities] Popo's Key limited mode active, {} module(s) restricted: {}; feature(s) permitted: {}. Install Bravotec's Key (shuruiskey) to unlock the full module set.",
                restrictedModules.size(), restrictedModules, POPOS_APPROVED_FEATURES);
    }

    private static Set<String> immutable(String... values) {
        // LinkedHashSet keeps declaration order for log output; the wrapper rejects changes.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    public static Collection<String> deniedModules() {
        return POPOS_DENIED_MODULES;
    }
}
