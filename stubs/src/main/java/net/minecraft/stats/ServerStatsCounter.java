// Stand-in for the host's per-player statistics, kept in the world's stats/<uuid>.json.
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();
    private final File file;

    /** The player's statistics, read from their file when there is one. */
    public ServerStatsCounter(File file) {
        this.file = file;
        if (!file.isFile()) return;
        try {
            JsonObject stats = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().getAsJsonObject("stats");
            JsonObject custom = stats == null ? null : stats.getAsJsonObject(Stats.f_12988_.toString());
            // Only the custom type is read, so counts of other types in the file are lost at the
            // next save; the host reads every type.
            if (custom != null) custom.entrySet().forEach(e -> values.put(Stats.f_12988_.m_12902_(new ResourceLocation(e.getKey())), e.getValue().getAsInt()));
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read statistics " + file + ": " + e);
        }
    }

    /** m_13015_: getValue, 0 when never counted. */
    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** m_12297_: increment. */
    public void m_12297_(Stat<?> stat, int by) {
        // Plain int sum, which can wrap; the host caps the count at Integer.MAX_VALUE.
        values.merge(stat, by, Integer::sum);
    }

    /** m_12818_: save, as {"stats": {"<type>": {"<stat>": value}}}. */
    public void m_12818_() {
        JsonObject stats = new JsonObject();
        values.forEach((stat, value) -> {
            String type = stat.type().toString();
            if (!stats.has(type)) stats.add(type, new JsonObject());
            stats.getAsJsonObject(type).addProperty(stat.value().toString(), value);
        });
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Could not save statistics " + file + ": " + e);
        }
    }
}
