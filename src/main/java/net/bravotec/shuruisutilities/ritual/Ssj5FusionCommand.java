/*
 * Registers a command that takes a player name and runs the SSJ5 fusion for that online player
 * through WishRitualManager. Only sources that pass the level-2 requires check may run it. The
 * command reports 1 on success and 0 otherwise.
 */
package net.bravotec.shuruisutilities.ritual;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The console command that runs the SSJ5 fusion sequence for a named player. */
public final class Ssj5FusionCommand {

    /** The command line, with its player placeholder, that triggers the fusion. */
    public static final String COMMAND = "dmzragnarok_ssj5fusion %player%";

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // StringArgumentType.string() means a name containing spaces must be quoted.
        event.getDispatcher().register(
                Commands.m_82127_("dmzragnarok_ssj5fusion")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.string())
                                .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "player")))));
    }

    private static int run(CommandSourceStack source, String name) {
        ServerPlayer player = source.m_81377_().m_6846_().m_11255_(name);
        // An unknown or offline name returns 0 without attempting the fusion.
        if (player == null) return 0;
        return WishRitualManager.performSsj5Fusion(player) ? 1 : 0;
    }
}
