/*
 * Grants or revokes the omega_shenron entry in RaceUnlocks, either for the sender or for a named
 * player. Each of the four command routes passes a params string, which dispatch splits into an
 * action (the prefix grant, or else revoke) and a target (the suffix _self means the sender).
 * resolveTarget reports its own errors and returns null, and that stops dispatch before any write.
 * A grant stores the unlock and then tries to apply the form to an online target, while a revoke
 * only removes the stored unlock.
 */
package net.bravotec.shuruisutilities.commands.server;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.compat.dmz.ShadowDragonFormCompat;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.corrupted.RaceUnlocks;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Grants or revokes the shadow dragon transformation, stored as the
 * {@code omega_shenron} unlock in {@link RaceUnlocks}.
 *
 * <p><pre>
 *   /shadowdragonform grant                 — self
 *   /shadowdragonform grant &lt;player&gt;
 *   /shadowdragonform revoke                — self
 *   /shadowdragonform revoke &lt;player&gt;
 * </pre>
 *
 * <p>A grant also applies the form through {@link ShadowDragonFormCompat} when
 * the target is online. A revoke removes the entitlement only; a form already
 * learned in DMZ is kept.
 */
public class CommandShadowDragonForm extends ShuruisUtilitiesCommandBuilder {

    /**
     * Registered with an OP default in registerExtraPermissions, alongside the command's own OP
     * level.
     */
    public static final String PERM_ADMIN = "su.shadowdragonform.admin";

    public CommandShadowDragonForm(boolean enabled) { super(enabled); }

    @Override
    @NotNull
    public String getPrimaryAlias() { return "shadowdragonform"; }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    @Override
    public void registerExtraPermissions() {
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Grant or revoke the shadow dragon transformation");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each action works without a player argument for the sender and with one for the named
        // player, giving params grant_self, grant, revoke_self and revoke.
        return this.baseBuilder
                .then(Commands.m_82127_("grant")
                        .executes(ctx -> this.execute(ctx, "grant_self"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> this.execute(ctx, "grant"))))
                .then(Commands.m_82127_("revoke")
                        .executes(ctx -> this.execute(ctx, "revoke_self"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> this.execute(ctx, "revoke"))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return dispatch(ctx, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return dispatch(ctx, params);
    }

    private int dispatch(CommandContext<CommandSourceStack> ctx, String params) {
        // Any params not starting with grant is treated as revoke. For example, "revoke_self"
        // gives grant false and self true.
        boolean grant = params.startsWith("grant");
        UserIdent ident = resolveTarget(ctx, params.endsWith("_self"));
        // The error message has already been sent by resolveTarget, so this returns without
        // touching RaceUnlocks.
        if (ident == null) return 1;
        return grant ? doGrant(ctx, ident) : doRevoke(ctx, ident);
    }

    private UserIdent resolveTarget(CommandContext<CommandSourceStack> ctx, boolean self) {
        if (self) {
            ServerPlayer sender = ctx.getSource().m_230896_();
            // A source with no player, such as the console, cannot use the self form and must name
            // a target.
            if (sender == null) {
                ChatOutputHandler.chatError(ctx.getSource(),
                        "This command must name a player when run from the console.");
                return null;
            }
            return UserIdent.get(sender);
        }
        String playerArg = StringArgumentType.getString(ctx, "player");
        UserIdent ident = UserIdent.get(playerArg, ctx.getSource(), true);
        // A failed lookup is reported here and the null is passed back to dispatch, which then
        // stops.
        if (ident == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown player: %s", playerArg);
        }
        return ident;
    }

    /** Writes the entitlement, then applies the form if the target is online. */
    private int doGrant(CommandContext<CommandSourceStack> ctx, UserIdent ident) {
        // The unlock is written before the form is applied, so it persists even when the target is
        // offline or the apply step fails.
        RaceUnlocks.grant(ident, "omega_shenron");
        applyFormIfOnline(ident);
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Granted the shadow dragon transformation to %s.",
                ident.getUsernameOrUuid());
        return 1;
    }

    /** Revoke does not strip a form the dragon already learned. */
    private int doRevoke(CommandContext<CommandSourceStack> ctx, UserIdent ident) {
        // Only the stored unlock is removed; nothing calls ShadowDragonFormCompat, which is why
        // the notice below tells the sender the learned form stays.
        RaceUnlocks.revoke(ident, "omega_shenron");
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Revoked the shadow dragon transformation from %s.",
                ident.getUsernameOrUuid());
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "The durable entitlement is gone, but a shadow dragon who already learned the form keeps it in DMZ until their next character reset.");
        return 1;
    }

    private void applyFormIfOnline(UserIdent ident) {
        try {
            // With no running server there is nothing to look up, so the apply is skipped and the
            // grant still reports success.
            if (ServerLifecycleHooks.getCurrentServer() == null) return;
            // Looked up by UUID; a target who is not online yields null and gets no form now.
            ServerPlayer online = ServerLifecycleHooks.getCurrentServer()
                    .m_6846_().m_11259_(ident.getOrGenerateUuid());
            // Any throwable from the lookup or the apply is swallowed, so the grant confirmation
            // is always sent.
            if (online != null) ShadowDragonFormCompat.applyFormSkill(online, "omega_shenron");
        } catch (Throwable ignored) { /* best effort; failures are ignored */ }
    }
}
