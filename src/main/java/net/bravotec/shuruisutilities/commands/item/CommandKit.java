/*
 * Gives players saved kits of items and lets admins create, delete and list them. The kit map is
 * filled from DataManager when the command is built and is changed only through addKit, delete or
 * reloadFromDisk. Every sub-command passes through processCommandPlayer, which checks the admin
 * node and then either edits the map and store or calls claim. claim checks groups, one-time use
 * and cooldown against a compound in the player's persisted tag, gives fresh stacks, and then
 * records the claim time.
 */
package net.bravotec.shuruisutilities.commands.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commands.util.Kit;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.PlayerUtil;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /kit <name>} claims a kit; {@code /kit list}; {@code /kit modify create <name> [cooldown]}
 * saves the player's inventory as a kit and {@code /kit modify delete <name>} removes one (both
 * need {@value #PERM_ADMIN}). When a player last claimed each kit is kept in their persisted tag.
 */
public class CommandKit extends ShuruisUtilitiesCommandBuilder {

    /**
     * Only create and delete check this node; list and claim need just the command's ALL level.
     */
    public static final String PERM_ADMIN = "su.kit.admin";
    /**
     * Key of the compound in the player's persisted tag that maps each claimed kit name to the
     * last claim time in epoch milliseconds.
     */
    private static final String CLAIMS = "suKitClaims";

    /** Every kit by name. */
    public static final Map<String, Kit> kits = new ConcurrentHashMap<>();

    public CommandKit(boolean enabled) {
        super(enabled);
        // Runs when the command object is built, so the map is filled before any /kit can run.
        reloadFromDisk();
    }

    /** Replaces the kits in memory with those stored now (after another shard changed them). */
    public static void reloadFromDisk() {
        // The whole stored set is read first; the live map is then swapped to it in two steps.
        Map<String, Kit> stored = DataManager.getInstance().loadAll(Kit.class);
        kits.clear();
        kits.putAll(stored);
    }

    /** Adds or replaces a kit, and stores it. */
    public static void addKit(Kit kit) {
        // A kit with the same name is replaced both in memory and in the store.
        kits.put(kit.getName(), kit);
        DataManager.getInstance().save(kit, kit.getName());
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "kit";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public void registerExtraPermissions() {
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Create and delete kits");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Brigadier tries the literals list and modify before the name argument, so a kit named
        // list or modify cannot be claimed this way. The cooldown argument is at least 0 seconds.
        return baseBuilder
                .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "list")))
                .then(Commands.m_82127_("modify")
                        .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> execute(ctx, "create"))
                                .then(Commands.m_82129_("cooldown", LongArgumentType.longArg(0))
                                        .executes(ctx -> execute(ctx, "create_cooldown")))))
                        .then(Commands.m_82127_("delete").then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> execute(ctx, "delete")))))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ctx -> execute(ctx, "claim")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        if (params.equals("list")) {
            List<String> names = new ArrayList<>(kits.keySet());
            names.sort(String::compareToIgnoreCase);
            // Names are sorted without regard to case; an empty map gets its own message.
            ChatOutputHandler.chatNotification(ctx.getSource(), names.isEmpty() ? "There are no kits." : "Kits: " + String.join(", ", names));
            return 1;
        }
        // Names are lowercased with Locale.ROOT, so Starter and starter are the same kit and the
        // result does not depend on the server's locale.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        // This is the only admin check, and it comes before the switch, so create, create_cooldown
        // and delete are all guarded.
        if (!params.equals("claim") && !hasPermission(ctx.getSource(), PERM_ADMIN)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You do not have permission to change kits.");
            return 1;
        }
        switch (params) {
            case "create", "create_cooldown" -> {
                List<ItemStack> stacks = new ArrayList<>();
                // Only stacks that pass the emptiness test are kept. Kit copies each one's item
                // id, count and tag into text, so later changes to the inventory do not alter the
                // saved kit.
                for (ItemStack s : player.m_150109_().f_35974_) if (!s.m_41619_()) stacks.add(s);
                if (stacks.isEmpty()) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Your inventory is empty: a kit is made from the items you carry.");
                    return 1;
                }
                // Without the argument the cooldown is 0, which lets the kit be claimed again at
                // once unless it is one-time.
                long cooldown = params.equals("create_cooldown") ? LongArgumentType.getLong(ctx, "cooldown") : 0;
                addKit(new Kit(name, stacks, cooldown));
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Kit %s saved with %d stack(s).", name, stacks.size());
            }
            case "delete" -> {
                // The return value of remove tells whether the kit existed, so there is no
                // separate lookup.
                if (kits.remove(name) == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "There is no kit called %s.", name);
                    return 1;
                }
                // The stored copy is deleted only after the in-memory one was found.
                DataManager.getInstance().delete(Kit.class, name);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Kit %s deleted.", name);
            }
            // Reached only for claim, because list returns earlier and the other params have their
            // own cases.
            default -> claim(ctx, player, name);
        }
        return 1;
    }

    /**
     * The checks run in this order: the kit exists, the player's group is allowed, it is not a
     * repeat of a one-time kit, and the cooldown is over. Only then are items given and the time
     * recorded.
     */
    private void claim(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String name) {
        Kit kit = kits.get(name);
        if (kit == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "There is no kit called %s.", name);
            return;
        }
        // An empty group list, or no permission system, lets anyone claim. Otherwise at least one
        // stored group of the player must appear in the list.
        if (!kit.getAllowedGroups().isEmpty() && APIRegistry.perms != null) {
            Set<String> groups = APIRegistry.perms.getServerZone().getStoredPlayerGroupEntries(UserIdent.get(player));
            if (kit.getAllowedGroups().stream().noneMatch(groups::contains)) {
                ChatOutputHandler.chatError(ctx.getSource(), "Your rank cannot claim the %s kit.", name);
                return;
            }
        }
        CompoundTag claims = PlayerUtil.getPersistedTag(player, true).m_128469_(CLAIMS);
        long now = System.currentTimeMillis();
        // A first claim skips both the one-time check and the cooldown check.
        if (claims.m_128441_(name)) {
            if (kit.isOneTime()) {
                ChatOutputHandler.chatError(ctx.getSource(), "You have already claimed the %s kit.", name);
                return;
            }
            // Example: last claim at 100000 ms, cooldown 60 s, now 115000 gives
            // 100000+60000-115000 = 45000 ms left. A cooldown of 0 makes left zero or below, so
            // the claim goes ahead.
            long left = claims.m_128454_(name) + kit.getCooldownSeconds() * 1000L - now;
            if (left > 0) {
                // (left + 999) / 1000 rounds up, so 44001 ms shows as 45 seconds and never as 0.
                ChatOutputHandler.chatError(ctx.getSource(), "You can claim the %s kit again in %s.", name, StringUtil.formatDuration((left + 999) / 1000));
                return;
            }
        }
        // stacks() builds new stacks on each call and leaves out items that are no longer
        // registered. A stack the inventory add refuses goes to m_36176_ instead.
        for (ItemStack s : kit.stacks()) {
            if (!player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
        // The time is written after the items are handed out, so a claim that was refused earlier
        // leaves no record.
        claims.m_128356_(name, now);
        // The compound is put back under CLAIMS so the record lasts even when it was not already
        // held in the tag.
        PlayerUtil.getPersistedTag(player, true).m_128365_(CLAIMS, claims);
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "You received the %s kit.", name);
    }
}
