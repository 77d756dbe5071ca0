/*
 * Runs a one-time import of the switched-off entries in the legacy module config into the suite
 * switchboard, guarded by a marker file in the config folder. migrate returns at once if the
 * marker exists. Otherwise it maps each false entry to a module key, or failing that a feature
 * key, through ModuleCatalog, and turns it off with SuiteModules.set. It then logs the carried and
 * unmatched names, and writeMarker records both lists. Any throw before the marker is written
 * leaves no marker, so the whole import runs again on the next start.
 */
package net.bravotec.shuruisutilities.core.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;
import net.bravotec.dev.sdu.modules.ModuleCatalog;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ModulesConsolidation {

    private ModulesConsolidation() {}

    private static final String FOLDER = "dmz_ragnarok";
    private static final String MARKER = ".modules-cfg-migrated";

    public static void migrate(ModuleConfig legacy) {
        try {
            // The marker file is the only thing that stops a rerun; deleting it makes the next
            // call import the legacy entries again.
            Path marker = FMLPaths.CONFIGDIR.get().resolve(FOLDER).resolve(MARKER);
            if (Files.exists(marker)) {
                return;
            }
            Map<String, Boolean> old = legacy.loadedEntries();

            List<String> carried = new ArrayList<>();
            List<String> orphans = new ArrayList<>();

            for (Map.Entry<String, Boolean> e : old.entrySet()) {
                // only explicitly switched-off entries are carried over
                if (e.getValue() == null || e.getValue()) continue;
                String name = e.getKey();
                String catalogKey = ModuleCatalog.suModuleKey(name);
                // The module key is tried first, so a name known as both a module and a feature is
                // written to the module key.
                if (catalogKey == null) catalogKey = ModuleCatalog.suFeatureKey(name);
                if (catalogKey == null) {
                    orphans.add(name);
                    continue;
                }
                // A false return from set leaves the name in neither list, so it is neither logged
                // as carried nor reported as an orphan.
                if (SuiteModules.set(catalogKey, false)) carried.add(name + " -> " + catalogKey);
            }

            if (carried.isEmpty()) {
                // With no legacy entries at all, nothing is logged here.
                if (!old.isEmpty()) {
                    LoggingHandler.sulog.info("[modules] Old Modules.cfg had nothing switched off to carry over.");
                }
            } else {
                LoggingHandler.sulog.info("[modules] Carried {} switched-off setting(s) from the old Modules.cfg into config/dmz_ragnarok/modules.cfg:",
                        carried.size());
                for (String c : carried) LoggingHandler.sulog.info("[modules]   {} = false", c);
            }

            for (String o : orphans) {
                LoggingHandler.sulog.warn("[modules] Old Modules.cfg had {}=false with no switchboard equivalent; not carried. Set the matching key in config/dmz_ragnarok/modules.cfg by hand if you still want it off.", o);
            }

            LoggingHandler.sulog.info("[modules] ShuruisUtilities/Modules.cfg is no longer read; config/dmz_ragnarok/modules.cfg is now the single module switchboard. The file is left alone; you can delete it.");

            // The marker is written only after every entry has been processed. A failure inside
            // writeMarker is logged there and not rethrown, so the import repeats next start.
            writeMarker(marker, carried, orphans);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[modules] Modules.cfg consolidation could not complete; will retry next start.", t);
        }
    }

    private static void writeMarker(Path marker, List<String> carried, List<String> orphans) {
        try {
            // The folder may not exist yet on a fresh install.
            Files.createDirectories(marker.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# The old ShuruisUtilities/Modules.cfg has been read once and its switched-off entries carried\n");
            sb.append("# into config/dmz_ragnarok/modules.cfg. That old file is no longer read. This marker stops the\n");
            sb.append("# import from running again, so anything you re-enable in the switchboard is not overwritten by\n");
            sb.append("# the stale old file. Delete this marker only if you want the old file imported once more.\n");
            for (String c : carried) sb.append("# carried: ").append(c).append(" = false\n");
            for (String o : orphans) sb.append("# not carried (no switchboard key): ").append(o).append('\n');
            Files.write(marker, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LoggingHandler.sulog.warn("[modules] could not write the migration marker {}: {}", marker, e.toString());
        }
    }
}
