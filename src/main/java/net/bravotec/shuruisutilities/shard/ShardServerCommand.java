/*
 * Registers the server list and server switch commands when command registration fires. Both
 * "/servers" and a bare "/server" print the current server id and the others reachable; "/server
 * <name>" moves the calling player. The candidate set is rebuilt on every call to known() and
 * feeds the listing, the tab suggestions and the name lookup in go. A move records the expected
 * arrival with ShardTransfer before connecting.
 */
package net.bravotec.shuruisutilities.shard;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /server} and {@code /servers}: {@code /servers} lists the other servers on the network, {@code /server <name>}
 * moves the player there. Known servers come from routing targets, dimension owners and current player presence;
 * tab completion offers the same names.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardServerCommand {

    private ShardServerCommand() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("servers").executes(ShardServerCommand::list));
        event.getDispatcher().register(
                Commands.m_82127_("server").executes(ShardServerCommand::list)
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(known(), builder))
                                .executes(ShardServerCommand::go)));
    }

    /** Every other server that can be reached from here. */
    public static List<String> reachable() {
        return known();
    }

    private static List<String> known() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // When sync is inactive this returns an empty list before reading any config, so listing
        // and suggestions both show nothing.
        if (!ShardSync.active()) return List.of();
        // The LinkedHashSet merges route targets, dimension owners and presence server ids in that
        // order, so a name found by more than one source is listed once, at its first position.
        out.addAll(ShardConfig.get().routeTargets);
        out.addAll(ShardConfig.get().dimensionOwners.values());
        for (ShardPresence.Located p : ShardPresence.all()) out.add(p.serverId());
        // This server's own id is removed only after every source is added, so it drops out even
        // if presence reports players here; the removal is case-sensitive, unlike the checks in
        // go.
        out.remove(ShardConfig.get().serverId);
        return List.copyOf(out);
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        if (!ShardSync.active()) {
            ctx.getSource().m_81352_(Component.m_237113_("This server is not part of a network."));
            // Failure paths return 0 and successful ones return 1, the command result Brigadier
            // reports.
            return 0;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("You are on: " + ShardConfig.get().serverId).m_130940_(ChatFormatting.GREEN), false);

        List<String> others = known();
        if (others.isEmpty()) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("No other servers are reachable right now.").m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Also available: " + String.join(", ", others) + "  (/server <name>)")
                        .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int go(CommandContext<CommandSourceStack> ctx) {
        if (!ShardSync.active()) {
            ctx.getSource().m_81352_(Component.m_237113_("This server is not part of a network."));
            return 0;
        }
        // Only a ServerPlayer can be moved; the console or any other non-player source gets an
        // error instead.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("Only a player can change server."));
            return 0;
        }
        String wanted = StringArgumentType.getString(ctx, "name");
        if (wanted.equalsIgnoreCase(ShardConfig.get().serverId)) {
            ctx.getSource().m_81352_(Component.m_237113_("You are already on " + wanted + "."));
            return 0;
        }

        String target = null;
        // The loop does not break, so the last case-insensitive match wins: with known names
        // "Lobby" and "lobby", typing "LOBBY" picks the later one, in its stored casing.
        for (String candidate : known()) {
            if (candidate.equalsIgnoreCase(wanted)) target = candidate;
        }
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("There is no server called '" + wanted + "'."));
            return 0;
        }

        player.m_213846_(Component.m_237113_("Connecting you to " + target + "...").m_130940_(ChatFormatting.GRAY));
        ShardTransfer.expect(player.m_20148_(), target, ShardTransfer.SPAWN_ON_ARRIVAL);
        ShardTransfer.connect(player, target);
        return 1;
    }
}
