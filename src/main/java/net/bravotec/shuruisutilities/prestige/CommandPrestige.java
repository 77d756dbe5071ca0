package net.bravotec.shuruisutilities.prestige;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commands.item.CommandKit;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandPrestige extends ShuruisUtilitiesCommandBuilder {

    public CommandPrestige(boolean enabled) {super(enabled);}

    @Override
    public @NotNull String getPrimaryAlias() {return "prestige";}

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {return new String[] {};}

    @Override
    public boolean canConsoleUseCommand() {return false;}

    @Override
    public DefaultPermissionLevel getPermissionLevel() {return DefaultPermissionLevel.ALL;}

    @Override
    public void registerExtraPermissions() {
        APIRegistry.perms.registerPermission("su.prestige.use", DefaultPermissionLevel.ALL, "Use the prestige system");
        APIRegistry.perms.registerPermission("su.prestige.admin", DefaultPermissionLevel.OP, "Spawn prestige NPCs");
        APIRegistry.perms.registerPermissionProperty("su.tpgain", "0",
                "Extra TP gain in percent (stacks with the prestige bonus)");
        APIRegistry.perms.registerPermissionPropertyOp("su.prestige.rewarded", "0",
                "Internal: highest prestige level this player has been rewarded for (do not edit)");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        return baseBuilder.executes(ctx -> execute(ctx, "gui"))
                .then(Commands.m_82127_("npc")
                        .executes(ctx -> execute(ctx, "npc"))
                        .then(Commands.m_82129_("entity", StringArgumentType.string()).executes(ctx -> execute(ctx, "npc_type"))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> execute(ctx, "npc_named")))))
                .then(Commands.m_82127_("delete").executes(ctx -> execute(ctx, "delete"))
                        .then(Commands.m_82127_("all").executes(ctx -> execute(ctx, "delete_all"))))
                .then(Commands.m_82127_("forceall")
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0)).executes(ctx -> execute(ctx, "forceall")))
                        .executes(ctx -> execute(ctx, "forceall_show")))
                .then(Commands.m_82127_("kit")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("kit", StringArgumentType.string()).executes(ctx -> execute(ctx, "kit_set")))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1)).executes(ctx -> execute(ctx, "kit_clear"))))
                        .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "kit_list"))))
                .then(colourNode("colour"))
                .then(colourNode("color"))
                .then(Commands.m_82127_("questgate")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("quest", StringArgumentType.string())
                                        .suggests(QUEST_SUGGESTIONS)
                                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1))
                                                .executes(ctx -> execute(ctx, "questgate_set")))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("quest", StringArgumentType.string())
                                        .suggests(QUEST_SUGGESTIONS)
                                        .executes(ctx -> execute(ctx, "questgate_clear"))))
                        .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "questgate_list"))));
    }

    private LiteralArgumentBuilder<CommandSourceStack> colourNode(String literal) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1))
                                .then(Commands.m_82129_("colour", StringArgumentType.string())
                                        .suggests(COLOUR_SUGGESTIONS)
                                        .executes(ctx -> execute(ctx, "colour_set")))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1))
                                .executes(ctx -> execute(ctx, "colour_clear"))))
                .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "colour_list")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer p = getServerPlayer(ctx.getSource());
        switch (params) {
            case "gui" -> {
                if (!hasPermission(ctx.getSource(), "su.prestige.use")) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to use prestige."); return 0;
                }
                PrestigeNpcs.open(p);
            }
            case "npc" -> spawnNpc(ctx, p, PrestigeSettings.get(p.m_20194_()).getModel(), null);
            case "npc_type" -> spawnNpc(ctx, p, StringArgumentType.getString(ctx, "entity"), null);
            case "npc_named" -> spawnNpc(ctx, p, StringArgumentType.getString(ctx, "entity"),
                    StringArgumentType.getString(ctx, "name"));
            case "delete" -> deleteNpc(ctx, p, false);
            case "delete_all" -> deleteNpc(ctx, p, true);
            case "forceall" -> forceAll(ctx, p, IntegerArgumentType.getInteger(ctx, "level"));
            case "forceall_show" -> forceAll(ctx, p, -1);
            case "kit_set" -> levelKit(ctx, p, "set");
            case "kit_clear" -> levelKit(ctx, p, "clear");
            case "kit_list" -> levelKit(ctx, p, "list");
            case "colour_set" -> levelColour(ctx, p, "set");
            case "colour_clear" -> levelColour(ctx, p, "clear");
            case "colour_list" -> levelColour(ctx, p, "list");
            case "questgate_set" -> questGate(ctx, p, "set");
            case "questgate_clear" -> questGate(ctx, p, "clear");
            case "questgate_list" -> questGate(ctx, p, "list");
            default -> PrestigeNpcs.open(p);
        }
        return 1;
    }

    private void spawnNpc(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String entityId, String name) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to spawn prestige NPCs."); return;
        }
        ResourceLocation typeId = ResourceLocation.m_135820_(entityId);
        EntityType<?> type = typeId == null || !ForgeRegistries.ENTITY_TYPES.containsKey(typeId)
                ? null : ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown entity type: " + entityId); return;
        }
        Entity e = PrestigeNpcs.spawn((ServerLevel) p.m_9236_(), type, name,
                p.m_20182_(), p.m_146908_());
        if (e == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Failed to spawn that entity as a prestige NPC.");
        } else {
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    "Spawned a prestige NPC (" + entityId + "). Right-click to prestige; sneak-right-click to configure.");
        }
    }

    private void deleteNpc(CommandContext<CommandSourceStack> ctx, ServerPlayer p, boolean all) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to delete prestige NPCs."); return;
        }
        ServerLevel sl = (ServerLevel) p.m_9236_();
        if (all) {
            int n = 0;
            java.util.List<Entity> loaded = new java.util.ArrayList<>();
            sl.m_8583_().forEach(loaded::add);
            for (Entity e : loaded) {
                if (PrestigeNpcs.isPrestigeNpc(e)) { e.m_146870_(); n++; }
            }
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Removed " + n + " prestige NPC(s) in this dimension.");
            return;
        }
        Entity nearest = null; double best = Double.MAX_VALUE;
        for (Entity e : sl.m_6249_((Entity) null, p.m_20191_().m_82400_(8.0), PrestigeNpcs::isPrestigeNpc)) {
            double d = e.m_20280_(p);
            if (d < best) { best = d; nearest = e; }
        }
        if (nearest == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No prestige NPC within 8 blocks. Use /prestige delete all to clear the dimension.");
        } else {
            nearest.m_146870_();
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Removed the nearest prestige NPC.");
        }
    }

    /** A negative level only reports the current prestige floor. */
    private void forceAll(CommandContext<CommandSourceStack> ctx, ServerPlayer p, int level) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to edit prestige settings."); return;
        }
        PrestigeSettings settings = PrestigeSettings.get(p.m_20194_());
        if (level < 0) {
            int current = settings.getMinimumPrestige();
            ChatOutputHandler.chatNotification(ctx.getSource(),current <= 0
                            ? "No prestige floor is set. /prestige forceall <level> sets one."
                            : "Every player who had played by the time it was set is being prestiged to " + current
                            + " and reset on login. Players who joined since are not touched.");
            return;
        }
        settings.setMinimumPrestige(level);
        if (level == 0) {
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    "Prestige floor cleared. Nobody is demoted - this only stops raising new logins.");
            return;
        }
        int raised = 0;
        for (ServerPlayer online : p.m_20194_().m_6846_().m_11314_()) {
            int before = PrestigeManager.level(online);
            PrestigeManager.applyMinimum(online);
            if (PrestigeManager.level(online) > before) raised++;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Every existing player is now at least prestige " + level
               + ", and every character raised is reset to scratch. " + raised + " online player(s) updated; everyone else when they log in.");
        ChatOutputHandler.chatNotification(ctx.getSource(),
               "Players whose first login is after right now are left alone, so this does not prestige future joiners.");
    }

    private void levelKit(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String mode) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to edit prestige settings."); return;
        }
        PrestigeSettings settings = PrestigeSettings.get(p.m_20194_());
        switch (mode) {
            case "set" -> {
                int level = IntegerArgumentType.getInteger(ctx, "level");
                String kitName = StringArgumentType.getString(ctx, "kit");
                if (!CommandKit.kits.containsKey(kitName)) {
                    ChatOutputHandler.chatError(ctx.getSource(), "There is no kit called %s. /kit list shows them.", kitName);
                    return;
                }
                settings.setLevelKit(level, kitName);
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Prestige " + level + " now gives the " + kitName + " kit.");
            }
            case "clear" -> {
                int level = IntegerArgumentType.getInteger(ctx, "level");
                settings.setLevelKit(level, null);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Prestige " + level + " no longer gives a kit.");
            }
            case "list" -> {
                java.util.Map<Integer, String> kits = settings.getLevelKits();
                if (kits.isEmpty()) { ChatOutputHandler.chatNotification(ctx.getSource(), "No prestige level gives a kit."); return; }
                ChatOutputHandler.chatNotification(ctx.getSource(), "Prestige kits (" + kits.size() + "):");
                for (var e : new java.util.TreeMap<>(kits).entrySet())
                    ChatOutputHandler.chatNotification(ctx.getSource(), " - prestige " + e.getKey() + " => " + e.getValue());
            }
        }
    }

    private void levelColour(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String mode) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to edit prestige settings."); return;
        }
        PrestigeSettings settings = PrestigeSettings.get(p.m_20194_());
        switch (mode) {
            case "set" -> {
                int level = IntegerArgumentType.getInteger(ctx, "level");
                String colour = StringArgumentType.getString(ctx, "colour");
                net.minecraft.ChatFormatting parsed = PrestigeManager.parseColour(colour);
                if (parsed == null) {
                    ChatOutputHandler.chatError(ctx.getSource(),
                            "%s is not a colour. Use a name like gold or light_purple, or a code like 6.", colour);
                    return;
                }
                settings.setLevelColour(level, parsed.m_126666_());
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Prestige " + level + " and up now show their name in " + parsed.m_126666_() + ".");
            }
            case "clear" -> {
                int level = IntegerArgumentType.getInteger(ctx, "level");
                settings.setLevelColour(level, null);
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Prestige " + level + " no longer changes the name colour; it inherits whatever is set below it.");
            }
            case "list" -> {
                java.util.Map<Integer, String> colours = settings.getLevelColours();
                if (colours.isEmpty()) { ChatOutputHandler.chatNotification(ctx.getSource(), "No prestige level sets a name colour."); return; }
                ChatOutputHandler.chatNotification(ctx.getSource(), "Prestige name colours (" + colours.size() + "):");
                for (var e : new java.util.TreeMap<>(colours).entrySet())
                    ChatOutputHandler.chatNotification(ctx.getSource(), " - prestige " + e.getKey() + "+ => " + e.getValue());
            }
        }
    }

    private static final SuggestionProvider<CommandSourceStack> COLOUR_SUGGESTIONS = (ctx, builder) -> {
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values()) {
            if (f.m_126664_() && f.m_126666_().startsWith(remaining)) builder.suggest(f.m_126666_());
        }
        return builder.buildFuture();
    };

    private void questGate(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String mode) {
        if (!hasPermission(ctx.getSource(), "su.prestige.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to edit prestige quest gates."); return;
        }
        if (!net.bravotec.shuruisutilities.core.config.Features.enabled("Prestige")) {
            ChatOutputHandler.chatError(ctx.getSource(), "The prestige feature is disabled."); return;
        }
        PrestigeSettings settings = PrestigeSettings.get(p.m_20194_());
        java.util.Map<String, Integer> gates = settings.getQuestRequiredPrestige();
        switch (mode) {
            case "set" -> {
                String questId = StringArgumentType.getString(ctx, "quest");
                int level = IntegerArgumentType.getInteger(ctx, "level");
                gates.put(questId, level);
                settings.setQuestRequiredPrestige(gates);
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Quest " + questId + " now requires prestige " + level + ".");
            }
            case "clear" -> {
                String questId = StringArgumentType.getString(ctx, "quest");
                boolean removed = gates.keySet().removeIf(k -> k.equalsIgnoreCase(questId.trim()));
                settings.setQuestRequiredPrestige(gates);
                if (removed) ChatOutputHandler.chatConfirmation(ctx.getSource(), "Cleared the prestige gate on quest " + questId + ".");
                else ChatOutputHandler.chatError(ctx.getSource(), "No prestige gate was set on quest " + questId + ".");
            }
            case "list" -> {
                if (gates.isEmpty()) { ChatOutputHandler.chatNotification(ctx.getSource(), "No quest prestige gates are set."); return; }
                ChatOutputHandler.chatNotification(ctx.getSource(), "Quest prestige gates (" + gates.size() + "):");
                for (var e : new java.util.TreeMap<>(gates).entrySet())
                    ChatOutputHandler.chatNotification(ctx.getSource(), " - " + e.getKey() + " => prestige " + e.getValue());
            }
        }
    }

    // The quest registry is looked up by reflection; without it no suggestions are offered.
    private static final SuggestionProvider<CommandSourceStack> QUEST_SUGGESTIONS = new SuggestionProvider<>() {
        @Override
        public java.util.concurrent.CompletableFuture<Suggestions> getSuggestions(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
            try {
                Class<?> registry = Class.forName("com.dragonminez.common.quest.QuestRegistry");
                Object result = registry.getMethod("getAllQuests").invoke(null);
                if (result instanceof java.util.Map<?, ?> map) {
                    String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
                    for (Object key : map.keySet()) {
                        if (key == null) continue;
                        String id = key.toString();
                        if (id.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) builder.suggest(id);
                    }
                }
            } catch (Throwable ignored) {}
            return builder.buildFuture();
        }
    };
}
