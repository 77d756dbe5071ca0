/*
 * Holds a static table from module key to the fully qualified names of event-handler classes.
 * run() walks the table in insertion order, asks SuiteModules.on about each key, and unregisters
 * every listed class from the Forge event bus for each key that is off. Classes are resolved by
 * name at run time, so the table does not link against the handler classes directly. One class may
 * appear under both a parent key and a child key, so run() reaches it through either one. The call
 * only affects handlers already on the bus, so run() must come after they are registered.
 */
package net.bravotec.dev.sdu.modules;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;

// Each gated module maps to the event-handler classes that belong to it; run() unregisters those
// classes from the Forge event bus for every module that is switched off.
public final class ModuleTeardown {

    private ModuleTeardown() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    // Module key -> the event-handler classes unregistered when that module is off.
    private static final Map<String, List<String>> HANDLERS = new LinkedHashMap<>();

    /**
     * computeIfAbsent appends, so mapping the same key twice merges both class lists instead of
     * replacing the first; a class repeated under one key is listed twice.
     */
    private static void map(String key, String... classNames) {
        HANDLERS.computeIfAbsent(key, k -> new ArrayList<>()).addAll(List.of(classNames));
    }

    static {
        // Sdu off stands down every SDU handler.
        map(
                "Sdu",
                "net.bravotec.dev.sdu.event.ForgeEvents",
                "net.bravotec.dev.sdu.event.BlockFeatureEvents",
                "net.bravotec.dev.sdu.event.DeferredSpawnHandler",
                "net.bravotec.dev.sdu.event.DragonBallRescatterHandler",
                "net.bravotec.dev.sdu.event.FormCombatHandler",
                "net.bravotec.dev.sdu.event.QuestRepeatHandler",
                "net.bravotec.dev.sdu.event.QuestTimerHandler",
                "net.bravotec.dev.sdu.event.RacialSkillHandler",
                "net.bravotec.dev.sdu.event.ShadowDummySpawnLimitEvents",
                "net.bravotec.dev.sdu.event.ShadowDummyTpEvents",
                "net.bravotec.dev.sdu.event.TokenBuffEvents",
                "net.bravotec.dev.sdu.event.WaypointTracker",
                "net.bravotec.dev.sdu.combat.NpcDefenseHandler",
                "net.bravotec.dev.sdu.transform.TransformCombatHandler",
                "net.bravotec.dev.sdu.transform.TransformEngine",
                "net.bravotec.dev.sdu.hakai.HakaiManager",
                "net.bravotec.dev.sdu.htc.HtcExitHandler",
                "net.bravotec.dev.sdu.item.ShuruisArmorHandler",
                "net.bravotec.dev.sdu.saga.SagaSpawnLook",
                "net.bravotec.dev.sdu.form.FormConfigAudit");
        // These classes also sit under "Sdu". Turning off just "Sdu.Sagas" stands down these three
        // and leaves the rest of SDU registered.
        map(
                "Sdu.Sagas",
                "net.bravotec.dev.sdu.event.QuestRepeatHandler",
                "net.bravotec.dev.sdu.event.QuestTimerHandler",
                "net.bravotec.dev.sdu.saga.SagaSpawnLook");
        map("Sdu.Transformations", "net.bravotec.dev.sdu.transform.TransformCombatHandler", "net.bravotec.dev.sdu.transform.TransformEngine");
        map("Sdu.Combat", "net.bravotec.dev.sdu.combat.NpcDefenseHandler", "net.bravotec.dev.sdu.event.FormCombatHandler");
        map("Sdu.Waypoints", "net.bravotec.dev.sdu.event.WaypointTracker");
        map("Sdu.Hakai", "net.bravotec.dev.sdu.hakai.HakaiManager");
        map(
                "Sdu.Dummies",
                "net.bravotec.dev.sdu.event.ShadowDummySpawnLimitEvents",
                "net.bravotec.dev.sdu.event.ShadowDummyTpEvents");
        map("Sdu.Buffs", "net.bravotec.dev.sdu.event.TokenBuffEvents");
        map("Sdu.Blocks", "net.bravotec.dev.sdu.event.BlockFeatureEvents");
        map("Sdu.DragonBalls", "net.bravotec.dev.sdu.event.DragonBallRescatterHandler");
        map("Sdu.Races", "net.bravotec.dev.sdu.event.RacialSkillHandler");
        // Catalogue keys not mapped here, such as "Dungeons.Crates", "Dungeons.Tickets" or
        // "Raids.Bosses", unregister nothing when off. Only the parents and the children listed
        // get a teardown.
        map(
                "Dungeons",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.ForgeEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonProgressionEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonRuleEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonTimeEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.SpawnerRewardEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.command.TicketCommand");
        map(
                "Dungeons.Instanced",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonProgressionEvents",
                "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonTimeEvents");
        map("Dungeons.Rules", "net.bravotec.dev.shuruis_dmz_dungeons.event.DungeonRuleEvents");
        map("Dungeons.AdvancedSpawner", "net.bravotec.dev.shuruis_dmz_dungeons.event.SpawnerRewardEvents");
        // Raids and Tournaments have one handler class each, torn down only when the whole addon
        // key is off.
        map("Raids", "net.bravotec.dev.shuruis_raid_bosses.event.ForgeEventHandler");
        map("Tournaments", "net.bravotec.dev.shuruis_dmz_tournaments.event.ForgeEventHandler");
    }

    /**
     * With "Sdu" and "Sdu.Sagas" both off, QuestRepeatHandler is unregistered twice, once for each
     * key, and both keys appear in the log line.
     */
    public static void run() {
        List<String> off = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : HANDLERS.entrySet()) {
            // Whether a child counts as off when only its parent is off is decided by
            // SuiteModules.on. This loop only checks each key on its own.
            if (SuiteModules.on(entry.getKey())) {
                continue;
            }

            off.add(entry.getKey());
            for (String className : entry.getValue()) {
                unregister(className);
            }
        }

        // One info line lists every key found off, and nothing is logged when all are on.
        if (!off.isEmpty()) {
            LOGGER.info("[modules] disabled by config: {}", off);
        }
    }

    private static void unregister(String className) {
        try {
            // Class.forName loads and initialises the handler class. The Class object itself is
            // passed to unregister, which matches handlers registered by class, that is, through
            // their static methods.
            MinecraftForge.EVENT_BUS.unregister(Class.forName(className));
        } catch (ClassNotFoundException e) {
            // Not on the classpath: nothing to stand down.
        } catch (Throwable t) {
            // Best-effort, never fatal.
            LOGGER.warn("[modules] could not unregister {}: {}", className, t.toString());
        }
    }
}
