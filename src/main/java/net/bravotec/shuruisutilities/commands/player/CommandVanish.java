package net.bravotec.shuruisutilities.commands.player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /vanish}: a staff member toggles being hidden from other players' online lists and
 * counts. Staff holding {@value #PERM_SEE} (operators by default) still see vanished players.
 */
public class CommandVanish extends ShuruisUtilitiesCommandBuilder {

    public static final String PERM_SEE = "su.vanish.see";

    private static final Set<UUID> VANISHED = ConcurrentHashMap.newKeySet();

    public CommandVanish(boolean enabled) {
        super(enabled);
    }

    public static boolean isVanished(UUID id) {
        return VANISHED.contains(id);
    }

    /** Whether the viewer sees the target in lists: always themselves, anyone not vanished, and all with su.vanish.see. */
    public static boolean canSee(ServerPlayer viewer, UUID target) {
        if (!isVanished(target) || viewer.m_20148_().equals(target)) return true;
        return APIRegistry.perms == null ? viewer.m_20310_(2) : APIRegistry.perms.checkPermission(viewer, PERM_SEE);
    }

    /** The same for a viewer known by id; one who is not online here sees no vanished player but themselves. */
    public static boolean canSee(UUID viewer, UUID target) {
        if (!isVanished(target) || viewer.equals(target)) return true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer online = server == null ? null : server.m_6846_().m_11259_(viewer);
        return online != null && canSee(online, target);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "vanish";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public void registerExtraPermissions() {
        APIRegistry.perms.registerPermission(PERM_SEE, DefaultPermissionLevel.OP, "See vanished players");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        return baseBuilder.executes(ctx -> execute(ctx, ""));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) {
        UUID id = getServerPlayer(ctx.getSource()).m_20148_();
        boolean on = VANISHED.add(id);
        if (!on) VANISHED.remove(id);
        ChatOutputHandler.chatConfirmation(ctx.getSource(), on ? "You are now vanished." : "You are visible again.");
        return 1;
    }
}
