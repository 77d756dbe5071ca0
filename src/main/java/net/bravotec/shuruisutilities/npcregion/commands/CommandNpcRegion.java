/*
 * Builds the /npcregion command tree with Brigadier and sends every executed branch to
 * processCommandPlayer with a fixed sub-command key string. That method uses two switches. The
 * first handles listing and creation, which need no existing region. The second runs only after
 * the typed name has been looked up in the module's region manager. All three creation keys go
 * through createRegion, which checks a permission node, stores the region with one default spawn
 * config and sends the editor packet to the player. Box edits change the region object in place
 * and then put it back into the manager, so the manager holds the change.
 */
package net.bravotec.shuruisutilities.npcregion.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.airdrop.AirdropManager;
import net.bravotec.shuruisutilities.airdrop.ModuleAirdrop;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.audit.AuditLog;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.commons.selections.Selection;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegionManager;
import net.bravotec.shuruisutilities.npcregion.NpcSpawnConfig;
import net.bravotec.shuruisutilities.npcregion.network.PacketOpenNpcRegionEditor;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.selections.SelectionHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /npcregion} &mdash; manage NPC spawn regions. A region consists of one or more
 * selections, grown with {@code addbox} / {@code removebox}. Creating a region opens its editor.
 *
 * <ul>
 *   <li>{@code /npcregion list} &mdash; list regions.</li>
 *   <li>{@code /npcregion define <name>} &mdash; create a region from the WorldEdit /
 *       world-map selection.</li>
 *   <li>{@code /npcregion define <name> <x1> <z1> <x2> <z2>}, and the auto-named
 *       {@code /npcregion create <x1> <z1> <x2> <z2>} &mdash; create a region spanning the full
 *       height of the current world.</li>
 *   <li>{@code /npcregion addbox <name> <x1> <z1> <x2> <z2>} &mdash; add another selection to it,
 *       spanning the full height of the current world.</li>
 *   <li>{@code /npcregion removebox <name> <n>} &mdash; drop selection number {@code n} (1-based).</li>
 *   <li>{@code /npcregion remove <name>}</li>
 *   <li>{@code /npcregion rename <old> <new>}</li>
 *   <li>{@code /npcregion info <name>}</li>
 *   <li>{@code /npcregion tp <name>}</li>
 *   <li>{@code /npcregion edit <name>} &mdash; reopen the editor.</li>
 * </ul>
 */
public class CommandNpcRegion extends ShuruisUtilitiesCommandBuilder {
    /**
     * The enabled flag is passed straight to the base builder.
     */
    public CommandNpcRegion(boolean enabled) { super(enabled); }

    @Override public @NotNull String getPrimaryAlias() { return "npcregion"; }
    /**
     * Only players may run this, because processCommandPlayer resolves the source to a
     * ServerPlayer before any branch runs.
     */
    @Override public boolean canConsoleUseCommand() { return false; }
    @Override public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    /**
     * The manager is fetched from the module on each call rather than kept in a field, so every
     * command and every suggestion reads the module's current manager.
     */
    private static NpcRegionManager mgr() { return ModuleNpcRegion.getManager(); }

    /** Suggests regions that currently exist. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_REGIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(mgr().getNames(), b);

    /**
     * Each executes lambda passes a fixed key. A name followed by nothing runs the selection-based
     * "define", while the same name node followed by four integers runs "definexz". The "create"
     * branch takes no name at all, and "index" has a minimum of 1, so Brigadier rejects zero and
     * negative values before execution.
     */
    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        return baseBuilder
                .then(Commands.m_82127_("define")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> execute(c, "define"))
                                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                .executes(c -> execute(c, "definexz"))))))))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                        .executes(c -> execute(c, "create")))))))
                .then(Commands.m_82127_("addbox")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                                .executes(c -> execute(c, "addbox"))))))))
                .then(Commands.m_82127_("removebox")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .executes(c -> execute(c, "removebox")))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .executes(c -> execute(c, "remove"))))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .then(Commands.m_82129_("newname", StringArgumentType.word())
                                        .executes(c -> execute(c, "rename")))))
                .then(Commands.m_82127_("list").executes(c -> execute(c, "list")))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .executes(c -> execute(c, "info"))))
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .executes(c -> execute(c, "tp"))))
                .then(Commands.m_82127_("edit")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .executes(c -> execute(c, "edit"))));
    }

    /**
     * Returns 1 on every path, errors included; failures are reported to chat rather than thrown.
     */
    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> context, String subCommand) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(context.getSource());
        NpcRegionManager m = mgr();
        // Keys that do not need an existing region are handled here, and each of these cases
        // returns. Every other key falls through to the name lookup below.
        switch (subCommand) {
            case "list" -> {
                // With no regions this prints a count of 0 followed by an empty name list.
                List<String> names = m.getNames();
                ChatOutputHandler.chatConfirmation(context.getSource(),
                        "NPC regions (" + names.size() + "): " + String.join(", ", names));
                return 1;
            }
            case "define" -> {
                String name = StringArgumentType.getString(context, "name");
                // The duplicate check runs before the selection is read, so a taken name is
                // reported even when there is no selection.
                if (m.exists(name)) {
                    ChatOutputHandler.chatError(context.getSource(), "An NPC region named '" + name + "' already exists.");
                    return 1;
                }
                // The region comes from the session selection (WorldEdit / world-map).
                Selection sel = SelectionHandler.getSelection(player);
                if (sel == null || !sel.isValid()) {
                    ChatOutputHandler.chatError(context.getSource(),
                            "Make a selection first (WorldEdit, /pos1 & /pos2), or shift+drag it on Xaero's world map.");
                    return 1;
                }
                // X and z are passed in the order the selection reports them, but y is sorted
                // here. For example, a start y of 70 and an end y of 12 become minY 12 and maxY
                // 70.
                Point s = sel.getStart(), e = sel.getEnd();
                createRegion(player, name, sel.getDimension(), s.getX(), s.getZ(), e.getX(), e.getZ(),
                        Math.min(s.getY(), e.getY()), Math.max(s.getY(), e.getY()));
                return 1;
            }
            case "definexz" -> {
                // Explicit coordinates: the region spans the full height of the player's world.
                String name = StringArgumentType.getString(context, "name");
                if (m.exists(name)) {
                    ChatOutputHandler.chatError(context.getSource(), "An NPC region named '" + name + "' already exists.");
                    return 1;
                }
                int x1 = IntegerArgumentType.getInteger(context, "x1");
                int z1 = IntegerArgumentType.getInteger(context, "z1");
                int x2 = IntegerArgumentType.getInteger(context, "x2");
                int z2 = IntegerArgumentType.getInteger(context, "z2");
                // The dimension string is built from the player's level in the same form that tp
                // compares against r.dim, so the two must stay in the same format. The y range
                // comes from the level, with the upper value reduced by one.
                createRegion(player, name, player.m_9236_().m_46472_().m_135782_().toString(), x1, z1, x2, z2,
                        player.m_9236_().m_141937_(), player.m_9236_().m_151558_() - 1);
                return 1;
            }
            // No existence check is needed here, because nextRegionName only returns a name the
            // manager does not hold.
            case "create" -> {
                int x1 = IntegerArgumentType.getInteger(context, "x1");
                int z1 = IntegerArgumentType.getInteger(context, "z1");
                int x2 = IntegerArgumentType.getInteger(context, "x2");
                int z2 = IntegerArgumentType.getInteger(context, "z2");
                createRegion(player, nextRegionName(m), player.m_9236_().m_46472_().m_135782_().toString(),
                        x1, z1, x2, z2, player.m_9236_().m_141937_(), player.m_9236_().m_151558_() - 1);
                return 1;
            }
            default -> { }
        }

        // Every key that reaches this point has a "name" argument. A missing region ends the
        // command with an error before any key-specific work.
        String name = StringArgumentType.getString(context, "name");
        NpcRegion r = m.get(name);
        if (r == null) {
            ChatOutputHandler.chatError(context.getSource(), "No NPC region named '" + name + "'.");
            return 1;
        }

        switch (subCommand) {
            case "addbox" -> {
                int x1 = IntegerArgumentType.getInteger(context, "x1");
                int z1 = IntegerArgumentType.getInteger(context, "z1");
                int x2 = IntegerArgumentType.getInteger(context, "x2");
                int z2 = IntegerArgumentType.getInteger(context, "z2");
                // The box takes the same level-derived y bounds as definexz. The Box constructor
                // takes each corner in x, y, z order, unlike createRegion's x1, z1, x2, z2, minY,
                // maxY order.
                r.boxes.add(new NpcRegion.Box(x1, player.m_9236_().m_141937_(), z1, x2, player.m_9236_().m_151558_() - 1, z2));
                // Putting the region back after changing its box list is what makes the manager
                // store the new box.
                m.put(r);
                ChatOutputHandler.chatConfirmation(context.getSource(),
                        "Added a selection to NPC region '" + r.name + "' ("
                                + r.boxes.size() + " selection(s) total).");
            }
            case "removebox" -> {
                int index = IntegerArgumentType.getInteger(context, "index");
                // A region always keeps at least one box; removing the last one would mean
                // deleting the region instead.
                if (r.boxes.size() <= 1) {
                    ChatOutputHandler.chatError(context.getSource(), "'" + r.name + "' has only one selection. Use /npcregion remove to delete the region.");
                    return 1;
                }
                // The argument's minimum of 1 plus this upper bound keep index - 1 inside the
                // list. With 3 boxes, index 2 removes list element 1 and leaves 2 boxes.
                if (index > r.boxes.size()) {
                    ChatOutputHandler.chatError(context.getSource(), "'" + r.name + "' has " + r.boxes.size() + " selection(s); there is no #" + index + ".");
                    return 1;
                }
                r.boxes.remove(index - 1);
                m.put(r);
                ChatOutputHandler.chatConfirmation(context.getSource(),
                        "Removed selection #" + index + " from '" + r.name + "' (" + r.boxes.size() + " remaining).");
            }
            case "remove" -> {
                // Deletes by the name as typed, while the messages and the audit line use the
                // stored r.name.
                m.delete(name);
                AuditLog.log("{} removed NPC region '{}'", player.m_7755_().getString(), r.name);
                ChatOutputHandler.chatConfirmation(context.getSource(), "Removed NPC region '" + r.name + "'.");
            }
            case "rename" -> {
                String newName = StringArgumentType.getString(context, "newname");
                if (newName.isBlank()) { ChatOutputHandler.chatError(context.getSource(), "The new NPC region name cannot be blank."); return 1; }
                // The existence check is skipped when the new name equals the current one ignoring
                // case, so a change such as Farm to farm is not rejected as a clash with itself.
                if (!newName.equalsIgnoreCase(r.name) && m.exists(newName)) {
                    ChatOutputHandler.chatError(context.getSource(), "An NPC region named '" + newName + "' already exists.");
                    return 1;
                }
                // The old name is kept in a local for the airdrop hook, the audit line and the
                // chat message that follow a successful rename.
                String old = r.name;
                // A false result from the manager stops the command before the airdrop module or
                // the audit log sees the rename.
                if (!m.rename(old, newName)) {
                    ChatOutputHandler.chatError(context.getSource(), "Could not rename NPC region '" + old + "'.");
                    return 1;
                }
                // Let the airdrop module update its references to the renamed region.
                AirdropManager airdrop = ModuleAirdrop.getManager();
                // The airdrop update is skipped when that module's manager is null.
                if (airdrop != null) airdrop.onNpcRegionRenamed(old, newName);
                AuditLog.log("{} renamed NPC region '{}' to '{}'", player.m_7755_().getString(), old, newName);
                ChatOutputHandler.chatConfirmation(context.getSource(), "Renamed NPC region '" + old + "' to '" + newName + "'.");
            }
            case "info" -> {
                ChatOutputHandler.chatConfirmation(context.getSource(), "§eNPC region '" + r.name + "'");
                ChatOutputHandler.chatNotification(context.getSource(), "Dim: " + r.dim
                        + " | " + r.volume() + " blocks | " + r.boxes.size() + " selection(s)"
                        + " | " + r.npcs.size() + " NPC(s)");
                // Spawn slots and boxes are both numbered from 1, and the box numbers match the
                // index that removebox expects.
                int slot = 1;
                for (NpcSpawnConfig c : r.npcs)
                    ChatOutputHandler.chatNotification(context.getSource(),
                            "  #" + (slot++) + " " + c.entityTypeId + " x" + c.maxSpawns);
                int box = 1;
                for (NpcRegion.Box b : r.boxes)
                    ChatOutputHandler.chatNotification(context.getSource(),
                            "  Selection #" + (box++) + ": (" + b.minX + "," + b.minY + "," + b.minZ + ") - ("
                                    + b.maxX + "," + b.maxY + "," + b.maxZ + ")");
            }
            case "tp" -> {
                // Teleport uses only the primary box, not the union of all boxes.
                NpcRegion.Box b = r.primary();
                // The centre is moved half a block so it lands mid-block. With minX 10 and maxX
                // 20, cx is 15.0 + 0.5 = 15.5, inside block 15. With maxX 19, cx is 15.0, which
                // floors to the same block.
                double cx = (b.minX + b.maxX) / 2.0 + 0.5;
                double cz = (b.minZ + b.maxZ) / 2.0 + 0.5;
                // The player lands on top of the highest motion-blocking block in the box's
                // central column, in the region's own dimension when that world is loaded.
                ServerLevel target = player.m_284548_();
                for (ServerLevel l : player.m_20194_().m_129785_())
                    if (l.m_46472_().m_135782_().toString().equals(r.dim)) target = l;
                // The heightmap is read at the floored centre column of the chosen target level,
                // not of the player's level.
                int ty = target.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(cx), (int) Math.floor(cz));
                // The heightmap value is used directly as the y coordinate, with cx and cz as
                // computed above.
                player.m_8999_(target, cx, ty, cz, player.m_146908_(), player.m_146909_());
                ChatOutputHandler.chatConfirmation(context.getSource(), "Teleported to NPC region '" + r.name + "'.");
            }
            // Sends the editor packet for the existing region without changing anything in the
            // manager.
            case "edit" -> PacketOpenNpcRegionEditor.sendTo(player, r);
            default -> { }
        }
        return 1;
    }

    /** Creates a region from explicit coordinates and opens its editor, after the create check. */
    private void createRegion(ServerPlayer player, String name, String dim, int x1, int z1, int x2, int z2,
            int minY, int maxY) {
        // Only the define, definexz and create paths pass through this permission check. On
        // failure nothing is stored and no editor opens.
        if (!APIRegistry.perms.checkPermission(player, "su.npcregion.create")) {
            ChatOutputHandler.chatError(player.m_20203_(),
                    "You don't have permission to create NPC regions (su.npcregion.create).");
            return;
        }
        // Corners are passed in x, y, z order, with the y range applied to both corners.
        NpcRegion r = new NpcRegion(name, dim, x1, minY, z1, x2, maxY, z2);
        // Each new region starts with one default spawn config, so the editor and info show a
        // first slot.
        r.npcs.add(new NpcSpawnConfig());
        // The region is stored before the editor packet is sent, so the editor opens on a region
        // the manager already holds.
        mgr().put(r);
        ChatOutputHandler.chatConfirmation(player.m_20203_(),
                "Defined NPC region '" + name + "' (" + r.volume() + " blocks) in " + dim + ". Opening editor…");
        PacketOpenNpcRegionEditor.sendTo(player, r);
    }

    /** First unused default region name ({@code npcregion1}, {@code npcregion2}, ...). */
    private static String nextRegionName(NpcRegionManager m) {
        // Scans upward from 1 and returns the first free number. If npcregion1 and npcregion3
        // exist, the result is npcregion2, so gaps are filled before higher numbers are used.
        int n = 1;
        while (m.exists("npcregion" + n)) n++;
        return "npcregion" + n;
    }
}
