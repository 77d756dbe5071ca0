/*
 * Builds an operator-only, player-only command tree for creating and editing protection regions,
 * and carries out each action against the region manager. Each subcommand branch ends in execute
 * with a fixed action keyword, and processCommandPlayer switches on that keyword. The list and
 * bypass actions need no region, and define builds a new region from the player's current
 * selection. Every other action first looks up the named region and stops with an error if it is
 * absent. Changes are made directly on the fetched Region and then written back through put or
 * save.
 */
package net.bravotec.shuruisutilities.regions.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.audit.AuditLog;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.commons.selections.Selection;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.regions.ModuleRegions;
import net.bravotec.shuruisutilities.regions.Region;
import net.bravotec.shuruisutilities.regions.RegionBypass;
import net.bravotec.shuruisutilities.regions.RegionFlag;
import net.bravotec.shuruisutilities.regions.RegionManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.selections.SelectionHandler;

import org.jetbrains.annotations.NotNull;

/**
 * /serverclaim — manage protection regions. You select a cuboid (WorldEdit, or
 * pos1/pos2 with the wand), then create and manage the region from in-game: flags,
 * owners/members, priority, name and parent — plus teleport, per-player bypass and
 * the full list.
 */
public class CommandServerClaim extends ShuruisUtilitiesCommandBuilder {

    public CommandServerClaim(boolean enabled) { super(enabled); }

    @Override public @NotNull String getPrimaryAlias() { return "serverclaim"; }
    @Override public boolean canConsoleUseCommand() { return false; }
    @Override public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    /**
     * Looked up again on every call rather than cached, so each suggestion and action reads
     * whatever manager the regions module currently holds.
     */
    private static RegionManager mgr() { return ModuleRegions.getManager(); }

    /**
     * Completes region names from the manager's current name list, so regions defined moments ago
     * are offered straight away.
     */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_REGIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(mgr().getNames(), b);
    /**
     * Collects the id of each registered flag into a fresh list on every completion request.
     */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_FLAGS =
            (ctx, b) -> { List<String> ids = new ArrayList<>(); for (RegionFlag.Flag f : RegionFlag.all()) ids.add(f.id()); return SharedSuggestionProvider.m_82970_(ids, b); };
    /**
     * Offers only the three state keywords, but the value argument is a greedy string, so free
     * text for non-state flags is still accepted.
     */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_VALUES =
            (ctx, b) -> SharedSuggestionProvider.m_82967_(new String[]{"allow", "deny", "none"}, b);

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Every branch passes a literal action keyword that processCommandPlayer compares params
        // against, so a new subcommand needs a matching case there or it silently does nothing.
        return baseBuilder
                .then(Commands.m_82127_("define").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> execute(c, "define"))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .executes(c -> execute(c, "add"))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .executes(c -> execute(c, "remove"))))
                .then(Commands.m_82127_("rename").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .then(Commands.m_82129_("newname", StringArgumentType.word())
                                .executes(c -> execute(c, "rename")))))
                .then(Commands.m_82127_("list")
                        .executes(c -> execute(c, "list")))
                .then(Commands.m_82127_("bypass")
                        .executes(c -> execute(c, "bypass")))
                .then(Commands.m_82127_("info").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .executes(c -> execute(c, "info"))))
                .then(Commands.m_82127_("tp").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .executes(c -> execute(c, "tp"))))
                .then(Commands.m_82127_("priority").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer()).executes(c -> execute(c, "priority")))))
                .then(Commands.m_82127_("flag").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .then(Commands.m_82129_("flag", StringArgumentType.word()).suggests(SUGGEST_FLAGS)
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString()).suggests(SUGGEST_VALUES)
                                        .executes(c -> execute(c, "flag"))))))
                .then(Commands.m_82127_("parent").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                        .then(Commands.m_82129_("parent", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                                .executes(c -> execute(c, "parent")))))
                .then(Commands.m_82127_("addowner").then(memberArg("addowner")))
                .then(Commands.m_82127_("removeowner").then(memberArg("removeowner")))
                .then(Commands.m_82127_("addmember").then(memberArg("addmember")))
                .then(Commands.m_82127_("removemember").then(memberArg("removemember")))
                ;
    }
    /**
     * Shared by the four owner and member subcommands, which differ only in the action keyword,
     * giving each the same name-then-player argument layout.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> memberArg(String action) {
        return Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_REGIONS)
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(c -> execute(c, action)));
    }
    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // Every path returns 1; failures are reported to the player as chat errors rather than as
        // a thrown exception or a zero result.
        final ServerPlayer player = getServerPlayer(ctx.getSource());
        RegionManager m = mgr();

        if (params.equals("list")) {
            List<String> names = m.getNames();
            // With no regions this prints "Regions (0): " followed by nothing.
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Regions (" + names.size() + "): " + String.join(", ", names));
            return 1;
        }
        // bypass toggle — requires the su.regions.bypass permission
        if (params.equals("bypass")) {
            // Checked here at run time because the whole command is already gated at OP, and
            // bypass needs its own separate permission node.
            if (!hasPermission(ctx.getSource(), "su.regions.bypass")) {
                ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to bypass regions.");
                return 1;
            }
            // toggle returns the new state, so the message reflects what the toggle actually set
            // for this player's UUID.
            boolean on = RegionBypass.toggle(player.m_20148_());
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Region bypass " + (on ? "\u00a7aenabled" : "\u00a7cdisabled") + "\u00a7r.");
            return 1;
        }
        // every remaining action targets a named region
        if (params.equals("define")) {
            String name = StringArgumentType.getString(ctx, "name");
            // Checked before the selection is read, so a duplicate name is reported even when the
            // player has no selection.
            if (m.exists(name)) {
                ChatOutputHandler.chatError(ctx.getSource(), "A region named '" + name + "' already exists."); return 1; }
            Selection sel = SelectionHandler.getSelection(player);
            if (sel == null || !sel.isValid()) {
                ChatOutputHandler.chatError(ctx.getSource(), "Make a selection first (WorldEdit, or /pos1 and /pos2 with the wand)."); return 1; }
            Point s = sel.getStart(), e = sel.getEnd();
            // A protection region spans the full build height of the selected columns.
            int minY = player.m_9236_().m_141937_();
            // Only the selection's X and Z are used; the Y range is replaced by the level's height
            // limits, and subtracting one makes maxY the highest buildable layer rather than the
            // exclusive upper bound.
            int maxY = player.m_9236_().m_151558_() - 1;
            // The region takes the selection's dimension, not the dimension the player is standing
            // in, while the height limits come from the player's current level.
            Region r = new Region(name, sel.getDimension(), s.getX(), minY, s.getZ(), e.getX(), maxY, e.getZ());
            // The creator becomes the first owner, stored as a UUID string, which is the form the
            // owner and member actions and names() also use.
            r.owners.add(player.m_20148_().toString());
            m.put(r);
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Defined region '" + name + "' (" + r.volume() + " blocks, y " + minY + " to " + maxY + ") in " + r.dim + ".");
            return 1;
        }
        // Reached only for actions whose branch declares a "name" argument; list, bypass and
        // define have all returned above.
        String name = StringArgumentType.getString(ctx, "name");
        Region r = m.get(name);
        if (r == null) { ChatOutputHandler.chatError(ctx.getSource(), "No region named '" + name + "'."); return 1; }

        // An action keyword with no case falls through to return 1 with no message.
        switch (params) {
            case "add": {
                // Add the current selection as another cuboid of this same region. Ground
                // between the areas is not claimed.
                Selection sel = SelectionHandler.getSelection(player);
                if (sel == null || !sel.isValid()) { ChatOutputHandler.chatError(ctx.getSource(), "Make a selection first (WorldEdit, or /pos1 and /pos2 with the wand)."); return 1; }
                // Dimensions are compared as strings, so a region cannot gain an area that lies in
                // another world.
                if (!r.dim.equals(sel.getDimension())) { ChatOutputHandler.chatError(ctx.getSource(), "That selection is in " + sel.getDimension() + " but '" + r.name + "' is in " + r.dim + "."); return 1; }
                Point s2 = sel.getStart(), e2 = sel.getEnd();
                // Extend the new box to the full build height too, so the whole column is covered.
                int aMinY = player.m_9236_().m_141937_();
                int aMaxY = player.m_9236_().m_151558_() - 1;
                // Captured before addArea so the message can show the old and new area counts, for
                // example "Added area 2 ... (was 1)".
                int before = r.areaCount();
                r.addArea(s2.getX(), aMinY, s2.getZ(), e2.getX(), aMaxY, e2.getZ());
                // Uses put rather than save, re-registering the changed region so the manager
                // persists it.
                m.put(r);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Added area " + r.areaCount() + " to '" + r.name + "' (was " + before + "). " + r.volume() + " blocks claimed in total.");
                ChatOutputHandler.chatNotification(ctx.getSource(), "The areas do not need to touch. Ground between them is NOT claimed.");
                break;
            }
            case "remove":
                // The region object was fetched before deletion, so r.name is still available for
                // the audit entry and message.
                m.delete(name);
                AuditLog.log("{} removed protection region '{}'", player.m_7755_().getString(), r.name);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Removed region '" + r.name + "'."); break;
            case "rename": {
                String newName = StringArgumentType.getString(ctx, "newname");
                if (newName.isBlank()) { ChatOutputHandler.chatError(ctx.getSource(), "The new region name cannot be blank."); return 1; }
                // The clash check is skipped when the new name equals the old one ignoring case,
                // so changing only capitalisation, such as spawn to Spawn, is not rejected as
                // clashing with itself.
                if (!newName.equalsIgnoreCase(r.name) && m.exists(newName)) {
                    ChatOutputHandler.chatError(ctx.getSource(), "A region named '" + newName + "' already exists."); return 1; }
                String old = r.name;
                // The old name is captured before the manager renames, since the stored name may
                // change under r.
                if (!m.rename(old, newName)) { ChatOutputHandler.chatError(ctx.getSource(), "Could not rename region '" + old + "'."); return 1; }
                AuditLog.log("{} renamed protection region '{}' to '{}'", player.m_7755_().getString(), old, newName);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Renamed region '" + old + "' to '" + newName + "'."); break;
            }
            case "info":
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "§eRegion '" + r.name + "'");
                // The area count is shown only for multi-area regions, and the parent only when
                // one is set.
                ChatOutputHandler.chatNotification(ctx.getSource(), "Dim: " + r.dim + " | priority " + r.priority + " | " + r.volume() + " blocks" + (r.areaCount() > 1 ? " across " + r.areaCount() + " areas" : "") + (r.parent != null ? " | parent " + r.parent : ""));
                // These min and max fields are the region's own bounds, printed as a single box
                // even when the region has several areas.
                ChatOutputHandler.chatNotification(ctx.getSource(), "Bounds: (" + r.minX + "," + r.minY + "," + r.minZ + ") - (" + r.maxX + "," + r.maxY + "," + r.maxZ + ")");
                ChatOutputHandler.chatNotification(ctx.getSource(), "Owners: " + names(player.m_20194_(), r.owners));
                ChatOutputHandler.chatNotification(ctx.getSource(), "Members: " + names(player.m_20194_(), r.members));
                StringBuilder fl = new StringBuilder();
                // Walks the registered flags in registry order, so only known flag ids appear and
                // the output order does not depend on the map's own order.
                for (RegionFlag.Flag f : RegionFlag.all()) if (r.flags.containsKey(f.id())) fl.append(f.id()).append("=").append(r.flags.get(f.id())).append(" ");
                ChatOutputHandler.chatNotification(ctx.getSource(), "Flags: " + (fl.length() == 0 ? "(none)" : fl.toString().trim())); break;
            case "tp": {
                // Centre of the bounds plus half a block, so minX 10 and maxX 20 give x 15.5, the
                // middle of block 15; minX 10 and maxX 21 give 16.0.
                double cx = (r.minX + r.maxX) / 2.0 + 0.5, cz = (r.minZ + r.maxZ) / 2.0 + 0.5;
                // The player is placed on top of the highest motion-blocking block in the
                // region's central column, in the region's own dimension when that world is loaded.
                ServerLevel target = player.m_284548_();
                // Starts from the player's current level and replaces it with the level whose id
                // string equals r.dim, so an unmatched dimension teleports within the current
                // world.
                for (ServerLevel l : player.m_20194_().m_129785_())
                    if (l.m_46472_().m_135782_().toString().equals(r.dim)) target = l;
                // The heightmap is sampled at the floored centre column, so the y used is the
                // surface height there at teleport time.
                int ty = target.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(cx), (int) Math.floor(cz));
                // The player's current rotation values are passed through so their facing is kept.
                player.m_8999_(target, cx, ty, cz, player.m_146908_(), player.m_146909_());
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Teleported to region '" + r.name + "'."); break;
            }
            case "priority":
                // The region is edited in place and then save is called; the same pattern is used
                // by the flag, parent and owner or member actions.
                r.priority = IntegerArgumentType.getInteger(ctx, "value"); m.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set priority of '" + r.name + "' to " + r.priority + "."); break;
            case "flag": {
                String flag = StringArgumentType.getString(ctx, "flag");
                // The value is trimmed once; low is used for keyword matching while raw keeps the
                // original case for free-text flags.
                String raw = StringArgumentType.getString(ctx, "value").trim();
                String low = raw.toLowerCase();
                if (!RegionFlag.exists(flag)) { ChatOutputHandler.chatError(ctx.getSource(), "Unknown flag '" + flag + "'."); return 1; }
                // none and clear match in any case, so "NONE" clears the flag instead of being
                // stored as a value.
                if (low.equals("none") || low.equals("clear") || raw.isEmpty()) { r.flags.remove(flag); m.save(); ChatOutputHandler.chatConfirmation(ctx.getSource(), "Cleared flag " + flag + " on '" + r.name + "'."); break; }
                if (RegionFlag.isState(flag)) {
                    // State flags are stored lower-cased, so "Allow" is saved as "allow".
                    if (!low.equals("allow") && !low.equals("deny")) { ChatOutputHandler.chatError(ctx.getSource(), "State flag value must be allow, deny or none."); return 1; }
                    r.flags.put(flag, low); m.save(); ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set flag " + flag + " = " + low + " on '" + r.name + "'."); break;
                }
                // Any other flag type stores the trimmed text exactly as typed, with no further
                // checks.
                r.flags.put(flag, raw); m.save(); ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set " + flag + " = \"" + raw + "\" on '" + r.name + "'."); break;
            }
            case "parent": {
                String parentName = StringArgumentType.getString(ctx, "parent");
                // Tested before the existence check, so regions actually named none or clear can
                // never be chosen as a parent.
                if (parentName.equalsIgnoreCase("none") || parentName.equalsIgnoreCase("clear")) { r.parent = null; m.save(); ChatOutputHandler.chatConfirmation(ctx.getSource(), "Cleared parent of '" + r.name + "'."); break; }
                if (!m.exists(parentName)) { ChatOutputHandler.chatError(ctx.getSource(), "No region named '" + parentName + "' to use as parent."); break; }
                // Reached only after the parent name exists, so naming the region itself always
                // gets this specific message rather than the not-found one.
                if (parentName.equalsIgnoreCase(r.name)) { ChatOutputHandler.chatError(ctx.getSource(), "A region cannot be its own parent."); break; }
                // Stores the parent's own stored name, so the saved parent keeps that region's
                // capitalisation whatever case was typed.
                r.parent = m.get(parentName).name; m.save(); ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set parent of '" + r.name + "' to '" + r.parent + "'."); break;
            }
            case "addowner": case "removeowner": case "addmember": case "removemember": {
                String playerName = StringArgumentType.getString(ctx, "player");
                // Always yields a UUID, so an unknown or mistyped player name still succeeds and
                // is stored under a UUID derived from the name.
                UUID uuid = resolveUuid(player.m_20194_(), playerName);
                // The action keyword picks the list: both owner actions edit owners, both member
                // actions edit members.
                List<String> list = params.contains("owner") ? r.owners : r.members;
                String u = uuid.toString();
                // Adding skips a UUID that is already present, so there are no duplicates;
                // removing an absent UUID leaves the list unchanged.
                if (params.startsWith("add")) { if (!list.contains(u)) list.add(u); } else list.remove(u);
                m.save();
                // The confirmation is sent whether or not the list actually changed.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), (params.startsWith("add") ? "Added " : "Removed ") + playerName + (params.contains("owner") ? " as owner" : " as member") + " of '" + r.name + "'.");
                break;
            }
        }
        return 1;
    }

    private static UUID resolveUuid(MinecraftServer server, String name) {
        // Both the server and its profile cache are checked for null before the by-name lookup.
        if (server != null && server.m_129927_() != null) {
            Optional<GameProfile> p = server.m_129927_().m_10996_(name);
            if (p.isPresent() && p.get().getId() != null) return p.get().getId();
        }
        // Reached when there is no cache, no cached profile, or a profile without an id; the
        // result depends only on the name string.
        return UUIDUtil.m_235879_(name);
    }
    /**
     * Turns the stored UUID strings into a space-separated list of player names, giving "(none)"
     * for an empty list.
     */
    private static String names(MinecraftServer server, List<String> uuids) {
        if (uuids.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (String u : uuids) {
            String display = u;
            // A string that is not a valid UUID makes UUID.fromString throw; the catch keeps the
            // raw string as the display value, as it does for a profile missing from the cache.
            try { if (server != null && server.m_129927_() != null) { Optional<GameProfile> p = server.m_129927_().m_11002_(UUID.fromString(u)); if (p.isPresent() && p.get().getName() != null) display = p.get().getName(); } } catch (Exception ignored) {}
            sb.append(display).append(" ");
        }
        // trim removes the space left after the last name.
        return sb.toString().trim();
    }
}
