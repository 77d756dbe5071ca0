package net.bravotec.shuruisutilities.ritual;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The console command a wish runs to scatter the dragon idol for the wisher,
 * {@code dmzragnarok_shenronidol %player% <ball set>}, as the SSJ5 fusion wish runs
 * {@link Ssj5FusionCommand#COMMAND}; an operator may run it too.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShenronIdolCommand {

    private ShenronIdolCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("dmzragnarok_shenronidol")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.string())
                                .then(Commands.m_82129_("set", StringArgumentType.string())
                                        .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                                                StringArgumentType.getString(ctx, "set"))))));
    }

    /** Returns 0 when no online player has that name or the idol could not be scattered, and 1 when it was. */
    private static int run(CommandSourceStack source, String name, String set) {
        ServerPlayer player = source.m_81377_().m_6846_().m_11255_(name);
        if (player == null) return 0;
        return ShenronIdolSpawner.scatter(player, set) != null ? 1 : 0;
    }
}
