package net.bravotec.dev.shuruis_raid_bosses.raid;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.bravotec.dev.shuruis_raid_bosses.region.Region;

/**
 * One raid encounter: its bosses, fought one stage after another, and where the fight happens.
 * Saved as JSON, both as a raid file of its own ({@link RaidData}) and embedded in a Rift.
 */
public final class RaidBossDef {

    /** Where a raid is fought. */
    public enum RaidType {
        /** Where the players stand, around the first of them. */
        WORLD,
        /** Inside {@link #arena} only; refused without one. */
        ARENA
    }

    /** One boss of the encounter. */
    public static final class Stage {
        /** Entity type id, e.g. {@code minecraft:zombie}. */
        public String entity;
        public String name;

        public Stage(String entity, String name) {
            this.entity = entity;
            this.name = name;
        }
    }

    public String id;
    public String name;
    public RaidType raidType = RaidType.ARENA;
    public Region arena;
    public Region playerSpawn;
    public int minParticipants = 1;
    public int maxParticipants = 4;
    public List<Stage> stages = new ArrayList<>();

    /** A fresh one-stage encounter, for admins to edit. */
    public static RaidBossDef createDefault(String id, String name) {
        RaidBossDef def = new RaidBossDef();
        def.id = id;
        def.name = name == null ? id : name;
        def.stages.add(new Stage("minecraft:zombie", def.name));
        return def;
    }

    public JsonObject save() {
        return RaidData.GSON.toJsonTree(this).getAsJsonObject();
    }

    public static RaidBossDef load(JsonObject json) {
        RaidBossDef def = RaidData.GSON.fromJson(json, RaidBossDef.class);
        if (def.stages == null) def.stages = new ArrayList<>();
        if (def.raidType == null) def.raidType = RaidType.ARENA;
        return def;
    }
}
