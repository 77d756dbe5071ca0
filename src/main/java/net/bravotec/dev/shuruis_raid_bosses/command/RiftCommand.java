/*
 * Registers the admin-only `rg rift` command tree and implements each of its handlers for managing
 * rift definitions, their encounters, arena cells and region allow-lists. Every handler that takes
 * an id looks the rift up through resolve against the server's RiftDefs store. Edit handlers
 * change fields on that RiftDef in place, then pass through saved, which stores the definition
 * again and drops the manager's pending schedule for it. All user feedback goes through key, which
 * sends a translated message and returns 1. The RiftManager singleton can be null, so every
 * handler that needs it checks it first and reports no_manager instead.
 */
package net.bravotec.dev.shuruis_raid_bosses.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftArenaData;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftArenaSlots;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftDef;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftDefs;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftManager;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftRun;
import net.bravotec.dev.shuruis_raid_bosses.util.TextUtil;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;

/**
 * Admin management for the rift system (see {@link RiftDefs}) and their arena cells.
 * <p>
 * {@code /rg rift ...}
 * <ul>
 *   <li>{@code list} / {@code status} / {@code info &lt;id&gt;}</li>
 *   <li>{@code create &lt;id&gt;} / {@code delete &lt;id&gt;}</li>
 *   <li>{@code open &lt;id&gt;} - force-open a tear now ; {@code close [runs]}</li>
 *   <li>{@code set ... &lt;id&gt;} - name, label, interval, lifetime, theme,
 *       enabled, raid</li>
 *   <li>{@code encounter ...} - copy a raid, create fresh, clear</li>
 *   <li>{@code arena reset &lt;id&gt;} - release the rift's arena cell</li>
 *   <li>{@code region ...} - region allow-list</li>
 * </ul>
 */
public final class RiftCommand {
    /**
     * The constructor is private because the class only holds static registration code and
     * handlers and is never instantiated.
     */
    private RiftCommand() {}

    /**
     * Copies the current definition ids on every suggestion request, so ids created or deleted
     * earlier in the session show up right away.
     */
    private static final SuggestionProvider<CommandSourceStack> RIFT_IDS = (ctx, builder) -> {
        List<String> ids = new ArrayList<>(
            RiftDefs.get(ctx.getSource().m_81377_()).allDefs().keySet());
        return SharedSuggestionProvider.m_82970_(ids, builder);
    };

    /**
     * Suggests each raid definition's own id field, not the keys of the map holding them, so the
     * suggestions match what setRaid and encounterCopy look up after lowercasing.
     */
    private static final SuggestionProvider<CommandSourceStack> RAID_NAMES = (ctx, builder) -> {
        List<String> names = new ArrayList<>();
        for (RaidBossDef def : RaidData.get(ctx.getSource().m_81377_()).allDefs().values())
            names.add(def.id);
        return SharedSuggestionProvider.m_82970_(names, builder);
    };

    /**
     * The theme suggestions are a fixed list. setTheme accepts any single word, so a theme outside
     * this list is stored as typed.
     */
    private static final SuggestionProvider<CommandSourceStack> THEMES = (ctx, builder) ->
        SharedSuggestionProvider.m_82970_(List.of(
            "overworld", "namek", "kaio", "stony", "otherworld", "nether", "end",
            "vegeta", "beerus"), builder);

    /**
     * Region names come from the shared NPC region manager. Null entries are skipped so a missing
     * region cannot break tab completion.
     */
    private static final SuggestionProvider<CommandSourceStack> REGIONS = (ctx, builder) -> {
        List<String> names = new ArrayList<>();
        for (NpcRegion r : ModuleNpcRegion.getManager().all())
            if (r != null) names.add(r.name);
        return SharedSuggestionProvider.m_82970_(names, builder);
    };

     /**
      * The permission requirement sits on the `rift` literal, so Brigadier hides and rejects every
      * subcommand below it for sources that fail the ADMIN check.
      */
     public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("rift")
            .requires(s -> Permissions.check(s, Permissions.ADMIN));

        root.then(Commands.m_82127_("list").executes(RiftCommand::list));
        root.then(Commands.m_82127_("status").executes(RiftCommand::status));

        root.then(Commands.m_82127_("create")
            .then(idArg().executes(RiftCommand::create)));

        root.then(Commands.m_82127_("delete")
            .then(existingIdArg().executes(RiftCommand::delete)));

        root.then(Commands.m_82127_("info")
            .then(existingIdArg().executes(RiftCommand::info)));

        root.then(Commands.m_82127_("open")
            .then(existingIdArg().executes(RiftCommand::openNow)));

        // A bare `close` runs closeTears. `close runs` calls closeEverything instead, and its
        // count goes into a different message.
        root.then(Commands.m_82127_("close")
            .executes(RiftCommand::closeTears)
            .then(Commands.m_82127_("runs")
                .executes(RiftCommand::closeRuns)));

        // Each setter branch is a literal, then the rift id, then the value. Greedy string
        // arguments take the rest of the input, so raid names, names and labels may contain spaces
        // but must come last. Brigadier enforces the minimums (interval values at least 1,
        // lifetime at least 30) before any handler runs.
        root.then(Commands.m_82127_("set")
            .then(Commands.m_82127_("raid")
                .then(existingIdArg()
                    .then(Commands.m_82129_("raid", StringArgumentType.greedyString())
                        .suggests(RAID_NAMES)
                        .executes(RiftCommand::setRaid))))
            .then(Commands.m_82127_("enabled")
                .then(existingIdArg()
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                        .executes(RiftCommand::setEnabled))))
            .then(Commands.m_82127_("interval")
                .then(existingIdArg()
                    .then(Commands.m_82129_("min", IntegerArgumentType.integer(1))
                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(1))
                            .executes(RiftCommand::setInterval)))))
            .then(Commands.m_82127_("lifetime")
                .then(existingIdArg()
                    .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(30))
                        .executes(RiftCommand::setLifetime))))
            .then(Commands.m_82127_("theme")
                .then(existingIdArg()
                    .then(Commands.m_82129_("theme", StringArgumentType.word())
                        .suggests(THEMES)
                        .executes(RiftCommand::setTheme))))
            .then(Commands.m_82127_("name")
                .then(existingIdArg()
                    .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                        .executes(RiftCommand::setName))))
            .then(Commands.m_82127_("label")
                .then(existingIdArg()
                    .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                        .executes(RiftCommand::setLabel)))));

        // `encounter copy` gives the rift its own boss definition built from an existing raid.
        // `new` builds a default one, and `clear` removes it so the rift falls back to its raidId.
        root.then(Commands.m_82127_("encounter")
            .then(Commands.m_82127_("copy")
                .then(existingIdArg()
                    .then(Commands.m_82129_("raid", StringArgumentType.greedyString())
                        .suggests(RAID_NAMES)
                        .executes(RiftCommand::encounterCopy))))
            .then(Commands.m_82127_("new")
                .then(existingIdArg().executes(RiftCommand::encounterNew)))
            .then(Commands.m_82127_("clear")
                .then(existingIdArg().executes(RiftCommand::encounterClear))));

        root.then(Commands.m_82127_("arena")
            .then(Commands.m_82127_("reset")
                .then(existingIdArg().executes(RiftCommand::arenaReset))));

        root.then(Commands.m_82127_("region")
            .then(Commands.m_82127_("add")
                .then(existingIdArg()
                    .then(Commands.m_82129_("region", StringArgumentType.greedyString())
                        .suggests(REGIONS)
                        .executes(RiftCommand::regionAdd))))
            .then(Commands.m_82127_("remove")
                .then(existingIdArg()
                    .then(Commands.m_82129_("region", StringArgumentType.greedyString())
                        .suggests(REGIONS)
                        .executes(RiftCommand::regionRemove))))
            .then(Commands.m_82127_("clear")
                .then(existingIdArg().executes(RiftCommand::regionClear))));

        // The tree hangs under an `rg` literal that has no requirement of its own here. Access
        // control comes from the `rift` node.
        dispatcher.register(Commands.m_82127_("rg").then(root));
    }

    /**
     * Used only by create, where the id is new, so it offers no suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> idArg() {
        return Commands.m_82129_("id", StringArgumentType.word());
    }

    /**
     * The suggestions only help with typing. A typed id that does not exist still parses, which is
     * why every handler checks resolve for null.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> existingIdArg() {
        return Commands.m_82129_("id", StringArgumentType.word()).suggests(RIFT_IDS);
    }


    /**
     * Sends one row per definition. The raid column prefers the rift's own encounter, then a raid
     * that RiftDefs.resolveRaid can find, and otherwise the raid_missing text. The state column
     * shows disabled before any schedule lookup.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        Map<String, RiftDef> defs = RiftDefs.get(server).allDefs();
        // An empty store returns right after the empty message, so the header and the manager
        // lookup are skipped.
        if (defs.isEmpty()) return key(ctx, "command.dmz_ragnarok.rift.list.empty");
        key(ctx, "command.dmz_ragnarok.rift.list.header");

        RiftManager manager = RiftManager.get();
        RaidData raids = RaidData.get(server);
        for (RiftDef def : defs.values()) {
            Component raid;
            if (def.encounter != null)
                raid = Component.m_237115_("command.dmz_ragnarok.rift.list.own_encounter");
            else if (RiftDefs.resolveRaid(def, raids) != null)
                raid = Component.m_237113_(def.raidId);
            else
                raid = Component.m_237115_("command.dmz_ragnarok.rift.list.raid_missing");

            Component state = !def.enabled
                ? Component.m_237115_("command.dmz_ragnarok.rift.list.disabled")
                : nextTearText(manager, def);
            key(ctx, "command.dmz_ragnarok.rift.list.row", def.id, raid, state);
        }
        return 1;
    }

    /**
     * A missing manager is treated like a negative tick count, so both show as unscheduled.
     * Otherwise ticks become seconds at 20 ticks per second; for example, 2400 ticks gives 120
     * seconds, which goes to TextUtil.formatDuration.
     */
    private static Component nextTearText(RiftManager manager, RiftDef def) {
        long ticks = manager == null ? -1L : manager.ticksUntilNext(def.id);
        if (ticks < 0L)
            return Component.m_237115_("command.dmz_ragnarok.rift.list.unscheduled");
        return Component.m_237110_("command.dmz_ragnarok.rift.list.next",
            TextUtil.formatDuration(ticks / 20L));
    }


    /**
     * The header carries three counts: open tears, active runs and arena slots in use. Then it
     * lists each tear with its region and an "x, y, z" position string, and each run with its
     * owner, rift id and state name.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        RiftManager manager = RiftManager.get();
        if (manager == null) return key(ctx, "command.dmz_ragnarok.rift.no_manager");
        key(ctx, "command.dmz_ragnarok.rift.status.header",
            manager.openTears().size(), manager.activeRuns().size(), RiftArenaSlots.inUse());
        for (RiftManager.OpenTear tear : manager.openTears())
            key(ctx, "command.dmz_ragnarok.rift.status.tear",
                tear.riftId, tear.regionName,
                tear.pos.m_123341_() + ", " + tear.pos.m_123342_() + ", " + tear.pos.m_123343_());
        for (RiftRun run : manager.activeRuns())
            key(ctx, "command.dmz_ragnarok.rift.status.run",
                run.ownerName(), run.rift().id, run.state().name());
        return 1;
    }

    /**
     * Prints every editable field of one rift. An attached encounter is shown instead of the
     * raidId, with its colored name and raid type. A blank raidId is shown as "-".
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        key(ctx, "command.dmz_ragnarok.rift.info.header", def.id);
        key(ctx, "command.dmz_ragnarok.rift.info.name", TextUtil.color(def.name));
        if (def.encounter != null)
            key(ctx, "command.dmz_ragnarok.rift.info.encounter",
                TextUtil.color(def.encounter.name), def.encounter.raidType.name());
        else
            key(ctx, "command.dmz_ragnarok.rift.info.raid",
                def.raidId.isBlank() ? "-" : def.raidId);
        key(ctx, "command.dmz_ragnarok.rift.info.enabled", String.valueOf(def.enabled));
        key(ctx, "command.dmz_ragnarok.rift.info.interval", def.minSpawnMinutes, def.maxSpawnMinutes);
        key(ctx, "command.dmz_ragnarok.rift.info.lifetime", def.tearLifetimeSeconds);
        key(ctx, "command.dmz_ragnarok.rift.info.theme", def.arenaTheme);
        // An empty region list is shown with the regions_any text rather than an empty string.
        key(ctx, "command.dmz_ragnarok.rift.info.regions",
            def.regions.isEmpty()
                ? Component.m_237115_("command.dmz_ragnarok.rift.info.regions_any")
                : Component.m_237113_(String.join(", ", def.regions)));
        return 1;
    }


    /**
     * The new id is lowercased with Locale.ROOT before the duplicate check and store. An existing
     * id is reported and left untouched. The display name starts as the id.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String id = StringArgumentType.getString(ctx, "id").toLowerCase(Locale.ROOT);
        RiftDefs defs = RiftDefs.get(server);
        if (defs.getDef(id) != null) return key(ctx, "command.dmz_ragnarok.rift.exists", id);
        RiftDef def = new RiftDef(id);
        def.name = id;
        // Stored with putDef directly rather than through saved, since a new rift has no schedule
        // to drop yet.
        defs.putDef(def);
        return key(ctx, "command.dmz_ragnarok.rift.created", id);
    }

    /**
     * Removes the definition first, then frees its arena cell, then drops any pending spawn
     * schedule, so nothing keyed by this id stays behind in the arena data or the manager.
     */
    private static int delete(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        RiftDefs.get(server).removeDef(def.id);
        RiftArenaData.get(server).releaseCell(def.id);
        RiftManager manager = RiftManager.get();
        if (manager != null) manager.forgetSchedule(def.id);
        return key(ctx, "command.dmz_ragnarok.rift.deleted", def.id);
    }

    private static int setRaid(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // The raid id is trimmed and lowercased, then checked against RaidData before it is
        // assigned. An unknown name leaves the definition unchanged.
        String raidId = StringArgumentType.getString(ctx, "raid").trim().toLowerCase(Locale.ROOT);
        if (RaidData.get(ctx.getSource().m_81377_()).getDef(raidId) == null)
            return key(ctx, "command.dmz_ragnarok.rift.no_raid", raidId);
        def.raidId = raidId;
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.raid", raidId);
    }

    private static int setEnabled(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        def.enabled = BoolArgumentType.getBool(ctx, "value");
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.enabled", String.valueOf(def.enabled));
    }

    /**
     * Max is raised to min when it is smaller. For example, min 10 and max 5 store an interval of
     * 10 to 10, so the range is never inverted.
     */
    private static int setInterval(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        int min = IntegerArgumentType.getInteger(ctx, "min");
        int max = IntegerArgumentType.getInteger(ctx, "max");
        def.minSpawnMinutes = min;
        def.maxSpawnMinutes = Math.max(min, max);
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.interval",
            def.minSpawnMinutes, def.maxSpawnMinutes);
    }

    private static int setLifetime(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // The argument type already guarantees at least 30 seconds, so no further check is needed
        // here.
        def.tearLifetimeSeconds = IntegerArgumentType.getInteger(ctx, "seconds");
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.lifetime", def.tearLifetimeSeconds);
    }

    private static int setTheme(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // Lowercased so that different capitalizations of a theme are stored as one value.
        def.arenaTheme = StringArgumentType.getString(ctx, "theme").toLowerCase(Locale.ROOT);
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.theme", def.arenaTheme);
    }

    private static int setName(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // Stored raw. TextUtil.color is applied only to the echoed message, so formatting codes
        // stay in the stored name.
        def.name = StringArgumentType.getString(ctx, "text");
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.name", TextUtil.color(def.name));
    }

    private static int setLabel(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // Writes the tearLabel field but echoes def.label(), so the feedback shows whatever
        // label() builds from that field.
        def.tearLabel = StringArgumentType.getString(ctx, "text");
        return saved(ctx, def, "command.dmz_ragnarok.rift.set.label", TextUtil.color(def.label()));
    }


    /**
     * The encounter is the result of loading the source raid's saved form, not the source object
     * itself. Its id is then overwritten with the rift id, so it is keyed to this rift instead of
     * the raid it came from.
     */
    private static int encounterCopy(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        String raidId = StringArgumentType.getString(ctx, "raid").trim().toLowerCase(Locale.ROOT);
        RaidBossDef source = RaidData.get(ctx.getSource().m_81377_()).getDef(raidId);
        if (source == null) return key(ctx, "command.dmz_ragnarok.rift.no_raid", raidId);
        def.encounter = RaidBossDef.load(source.save());
        def.encounter.id = def.id;
        return saved(ctx, def, "command.dmz_ragnarok.rift.encounter.copied", raidId);
    }

    private static int encounterNew(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // Replaces any existing encounter with a default one named after the rift's current
        // display name.
        def.encounter = RaidBossDef.createDefault(def.id, def.name);
        return saved(ctx, def, "command.dmz_ragnarok.rift.encounter.created");
    }

    private static int encounterClear(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // Setting it to null makes list, info and openNow fall back to the raidId again.
        def.encounter = null;
        return saved(ctx, def, "command.dmz_ragnarok.rift.encounter.cleared");
    }


    /**
     * Only the arena cell is released. The definition and its schedule are left alone, so this
     * does not go through saved.
     */
    private static int arenaReset(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        RiftArenaData.get(ctx.getSource().m_81377_()).releaseCell(def.id);
        return key(ctx, "command.dmz_ragnarok.rift.arena.reset", def.id);
    }


    private static int regionAdd(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        String region = StringArgumentType.getString(ctx, "region");
        // The isEmpty check means an empty list never counts as already listed, so the first add
        // always goes ahead whatever allowsRegion reports. The name is not checked against the
        // region manager.
        if (def.allowsRegion(region) && !def.regions.isEmpty())
            return key(ctx, "command.dmz_ragnarok.rift.region.already", region);
        def.regions.add(region);
        return saved(ctx, def, "command.dmz_ragnarok.rift.region.added", region);
    }

    private static int regionRemove(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        String region = StringArgumentType.getString(ctx, "region");
        // The match ignores case and skips null entries. removeIf removes every matching entry,
        // not just the first.
        boolean removed = def.regions.removeIf(r -> r != null && r.equalsIgnoreCase(region));
        if (!removed) return key(ctx, "command.dmz_ragnarok.rift.region.not_listed", region);
        return saved(ctx, def, "command.dmz_ragnarok.rift.region.removed", region);
    }

    private static int regionClear(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        // After this, info reports the rift with the regions_any text.
        def.regions.clear();
        return saved(ctx, def, "command.dmz_ragnarok.rift.region.cleared");
    }


    /**
     * Checks run in order: the rift exists, the manager is present, and the rift resolves to a
     * raid or its own encounter. Only then is a tear opened. A null tear from openTear is reported
     * as open_failed, and the tear's region and coordinates are echoed on success.
     */
    private static int openNow(CommandContext<CommandSourceStack> ctx) {
        RiftDef def = resolve(ctx);
        if (def == null) return key(ctx, "command.dmz_ragnarok.rift.no_rift");
        RiftManager manager = RiftManager.get();
        if (manager == null) return key(ctx, "command.dmz_ragnarok.rift.no_manager");

        if (RiftDefs.resolveRaid(def, RaidData.get(ctx.getSource().m_81377_())) == null)
            return key(ctx, "command.dmz_ragnarok.rift.no_raid",
                def.raidId.isBlank() ? "-" : def.raidId);

        RiftManager.OpenTear tear = manager.openTear(def);
        if (tear == null) return key(ctx, "command.dmz_ragnarok.rift.open_failed", def.id);
        return key(ctx, "command.dmz_ragnarok.rift.opened",
            def.id, tear.regionName,
            tear.pos.m_123341_() + ", " + tear.pos.m_123342_() + ", " + tear.pos.m_123343_());
    }

    private static int closeTears(CommandContext<CommandSourceStack> ctx) {
        RiftManager manager = RiftManager.get();
        if (manager == null) return key(ctx, "command.dmz_ragnarok.rift.no_manager");
        // The count from closeAllTears goes straight into the message.
        return key(ctx, "command.dmz_ragnarok.rift.closed", manager.closeAllTears());
    }

    private static int closeRuns(CommandContext<CommandSourceStack> ctx) {
        RiftManager manager = RiftManager.get();
        if (manager == null) return key(ctx, "command.dmz_ragnarok.rift.no_manager");
        // The value returned by closeEverything is shown as the number of closed runs.
        return key(ctx, "command.dmz_ragnarok.rift.closed_runs", manager.closeEverything());
    }


    /**
     * The id is passed as typed, without the lowercasing that create applies. Returns null when no
     * definition matches, and every caller reports that as no_rift.
     */
    private static RiftDef resolve(CommandContext<CommandSourceStack> ctx) {
        return RiftDefs.get(ctx.getSource().m_81377_())
            .getDef(StringArgumentType.getString(ctx, "id"));
    }

    /** Saves an edited rift and re-arms its spawn timer. */
    private static int saved(CommandContext<CommandSourceStack> ctx, RiftDef def,
                             String messageKey, Object... args) {
        // Every edit handler finishes here. create, delete and arenaReset do not go through this
        // method.
        RiftDefs.get(ctx.getSource().m_81377_()).putDef(def);
        RiftManager manager = RiftManager.get();
        if (manager != null) manager.forgetSchedule(def.id);
        return key(ctx, messageKey, args);
    }

    /**
     * The message is built lazily in a supplier and sent with false as the second argument. It
     * always returns 1, so handlers can return its result directly and error replies also count as
     * a successful run to Brigadier.
     */
    private static int key(CommandContext<CommandSourceStack> ctx, String translationKey, Object... args) {
        ctx.getSource().m_288197_(() -> Component.m_237110_(translationKey, args), false);
        return 1;
    }
}
