package net.bravotec.shuruisutilities.core.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The legacy module list, {@code ShuruisUtilities/Modules.cfg}: one {@code name = true|false} a
 * line. It is read only so that ModulesConsolidation can carry its switched-off entries into the
 * switchboard once.
 */
public class ModuleConfig {

    private static final String FILE = "Modules.cfg";

    /** Each entry of the legacy file, module or feature name to its value; empty when there is no file. */
    public Map<String, Boolean> loadedEntries() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        Path path = ShuruisUtilities.getSUDirectory().toPath().resolve(FILE);
        if (!Files.isRegularFile(path)) return out;
        try {
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String name = line.substring(0, eq).trim().replace("\"", "");
                String value = line.substring(eq + 1).trim();
                if (name.isEmpty()) continue;
                out.put(name, !"false".equalsIgnoreCase(value));
            }
        } catch (IOException e) {
            LoggingHandler.sulog.warn("[modules] Could not read the old {}: {}", path, e.toString());
        }
        return out;
    }
}
