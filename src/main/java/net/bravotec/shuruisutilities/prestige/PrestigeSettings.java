package net.bravotec.shuruisutilities.prestige;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's prestige settings, kept in {@code <SU dir>/prestige.json}: the NPC model, the
 * prestige floor and when it was set, and the per-level kits, name colours and quest gates.
 * Every setter saves the file.
 */
public final class PrestigeSettings {

    private static PrestigeSettings loaded;

    private String model = "dmz_ragnarok:rgnpc";
    private int minimumPrestige;
    /** Wall-clock millis when the floor was set; only players seen before then are raised. */
    private long minimumSetAt;
    private Map<Integer, String> levelKits = new HashMap<>();
    private Map<Integer, String> levelColours = new HashMap<>();
    private Map<String, Integer> questRequiredPrestige = new HashMap<>();

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "prestige.json");
    }

    public static synchronized PrestigeSettings get(MinecraftServer server) {
        if (loaded == null) {
            PrestigeSettings read = DataManager.load(PrestigeSettings.class, file());
            loaded = read != null ? read : new PrestigeSettings();
        }
        return loaded;
    }

    private void save() {
        DataManager.save(this, file());
    }

    /** The entity type id a prestige NPC is spawned as by default. */
    public String getModel() {
        return model;
    }

    public int getMinimumPrestige() {
        return minimumPrestige;
    }

    public long getMinimumSetAt() {
        return minimumSetAt;
    }

    public void setMinimumPrestige(int level) {
        minimumPrestige = level;
        minimumSetAt = System.currentTimeMillis();
        save();
    }

    /** Sets the kit a prestige level gives; null clears it. */
    public void setLevelKit(int level, String kit) {
        if (kit == null) levelKits.remove(level);
        else levelKits.put(level, kit);
        save();
    }

    public Map<Integer, String> getLevelKits() {
        return new HashMap<>(levelKits);
    }

    /** Sets the name colour from a prestige level up; null clears it. */
    public void setLevelColour(int level, String colour) {
        if (colour == null) levelColours.remove(level);
        else levelColours.put(level, colour);
        save();
        // The names shown now take the new colour at once.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) server.m_6846_().m_11314_().forEach(ServerPlayer::refreshDisplayName);
    }

    public Map<Integer, String> getLevelColours() {
        return new HashMap<>(levelColours);
    }

    /** A copy of quest id to required prestige; hand the changed copy back to {@link #setQuestRequiredPrestige}. */
    public Map<String, Integer> getQuestRequiredPrestige() {
        return new HashMap<>(questRequiredPrestige);
    }

    public void setQuestRequiredPrestige(Map<String, Integer> gates) {
        questRequiredPrestige = new HashMap<>(gates);
        save();
    }
}
