package net.bravotec.shuruisutilities.compat.sdu;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The Ocarina's song settings per DragonMineZ race, kept by the SDU half in
 * {@code config/dmz_ragnarok/sdu/ocarina.json}: an object keyed by race id, with {@code "default"}
 * for races without their own entry. A missing file or entry gives the built-in values, and a key an
 * entry leaves out takes its built-in value.
 */
public final class SduOcarinaCompat {

    /** Thresholds and strengths of the three songs. Effects are {@code "mod:effect:amplifier"}. */
    public record Settings(int valourLevel, int discordLevel, double cooldownSeconds, double minScorePercent,
                           double radius, List<String> buffEffects, double buffSeconds, double buffSecondsPerLevel,
                           double buffAmplifierPerLevel, List<String> debuffEffects, double debuffSeconds,
                           double debuffSecondsPerLevel, double debuffAmplifierPerLevel, double healPercent,
                           double healKiPercent, double healStaminaPercent) {
    }

    static final Settings DEFAULTS = new Settings(5, 10, 60.0, 40.0, 12.0,
            List.of("minecraft:strength:0", "minecraft:speed:0"), 30.0, 2.0, 0.1,
            List.of("minecraft:weakness:0", "minecraft:slowness:0"), 15.0, 1.0, 0.1,
            25.0, 15.0, 15.0);

    private SduOcarinaCompat() {
    }

    /** The settings of a race, read from the file as it is now so a synced edit counts at once. */
    public static Settings settings(String racial) {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dmz_ragnarok/sdu/ocarina.json");
        if (!Files.isRegularFile(file)) return DEFAULTS;
        try (Reader in = Files.newBufferedReader(file)) {
            JsonObject all = JsonParser.parseReader(in).getAsJsonObject();
            JsonObject entry = all.has(racial) ? all.getAsJsonObject(racial) : all.getAsJsonObject("default");
            if (entry == null) return DEFAULTS;
            Gson gson = new Gson();
            JsonObject merged = gson.toJsonTree(DEFAULTS).getAsJsonObject();
            entry.entrySet().forEach(key -> merged.add(key.getKey(), key.getValue()));
            return gson.fromJson(merged, Settings.class);
        } catch (Exception e) {
            LoggingHandler.sulog.warn("[ocarina] Could not read {}: {}", file, e.toString());
            return DEFAULTS;
        }
    }
}
