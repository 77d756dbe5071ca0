package net.bravotec.shuruisutilities.commands.server;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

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
import net.bravotec.shuruisutilities.prestige.PrestigeManager;
import net.bravotec.shuruisutilities.subrace.SubRaces;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Grants, revokes and queries the per-player race unlocks stored in
 * {@link RaceUnlocks}.
 *
 * <pre>
 *   /raceunlock grant   &lt;player&gt; shadow_dragon
 *   /raceunlock revoke  &lt;player&gt; omega_shenron
 *   /raceunlock query   &lt;player&gt; shadow_dragon
 *   /raceunlock query   &lt;player&gt;
 * </pre>
 *
 * <p>Registers {@value #PERM_ADMIN} (default OP). After a grant or revoke the
 * target's race lock is re-sent if they are online.
 */
public class CommandRaceUnlock extends ShuruisUtilitiesCommandBuilder {

    /**
     * Registered with an OP default in registerExtraPermissions.
     */
    public static final String PERM_ADMIN = "su.raceunlock.admin";

    /**
     * All valid unlock keys: the fixed base-race unlocks plus every sub-race id.
     */
    private static String[] unlockKeys() {
        // Built fresh on every call, so it follows the current SubRaces ids: the three fixed keys
        // first, then the sub-race ids. It is used only for the error hint and for query_all.
        // Whether a key is valid is decided by RaceUnlocks.propForKey, not by this list.
        List<String> keys = new ArrayList<>(List.of(
                "shadow_dragon", "omega_shenron", "shadow_dragon_form"));
        keys.addAll(SubRaces.allSubRaceIds());
        return keys.toArray(new String[0]);
    }

    public CommandRaceUnlock(boolean enabled) { super(enabled); }

    @Override
    @NotNull
    public String getPrimaryAlias() { return "raceunlock"; }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    @Override
    public void registerExtraPermissions() {
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Grant, revoke and query Boss Arenas race access");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // grant and revoke both require the unlock argument. query without it runs query_all.
        // word() stops at a space, so keys cannot contain spaces.
        return this.baseBuilder
                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("unlock", StringArgumentType.word())
                                        .executes(ctx -> this.execute(ctx, "grant")))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("unlock", StringArgumentType.word())
                                        .executes(ctx -> this.execute(ctx, "revoke")))))
                /* Query with the unlock arg for one key, without it for all keys. */
                .then(Commands.m_82127_("query")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> this.execute(ctx, "query_all"))
                                .then(Commands.m_82129_("unlock", StringArgumentType.word())
                                        .executes(ctx -> this.execute(ctx, "query")))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return dispatch(ctx, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return dispatch(ctx, params);
    }

    /**
     * The player is resolved before any mode runs, so every mode fails the same way on an unknown
     * name. Every path returns 1, the error paths included.
     */
    private int dispatch(CommandContext<CommandSourceStack> ctx, String params) {
        String playerArg = StringArgumentType.getString(ctx, "player");
        UserIdent ident = UserIdent.get(playerArg, ctx.getSource(), true);
        if (ident == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown player: " + playerArg);
            return 1;
        }
        switch (params) {
            case "grant":
                return doGrantRevoke(ctx, ident, unlockArg(ctx), true);
            case "revoke":
                return doGrantRevoke(ctx, ident, unlockArg(ctx), false);
            case "query":
                return doQueryOne(ctx, ident, unlockArg(ctx));
            case "query_all":
            // Any unrecognised params fall through to listing all keys.
            default:
                return doQueryAll(ctx, ident);
        }
    }

    /** The {@code <unlock>} argument. */
    private String unlockArg(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "unlock");
    }

    /** Validate the key, mutate RaceUnlocks, and refresh the target's client sync. */
    private int doGrantRevoke(CommandContext<CommandSourceStack> ctx, UserIdent ident, String unlock, boolean grant) {
        // Validation comes before the write, so an unknown key never reaches RaceUnlocks.
        if (RaceUnlocks.propForKey(unlock) == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown unlock: " + unlock + ". Valid: " + String.join(", ", unlockKeys()));
            return 1;
        }
        if (grant) RaceUnlocks.grant(ident, unlock);
        else RaceUnlocks.revoke(ident, unlock);
        // Runs after the write so the race lock sent reflects the new state. An offline target
        // picks it up from storage later.
        refreshOnline(ident);
        /* Granting omega_shenron also applies the form skill to an online target. */
        if (grant && "omega_shenron".equalsIgnoreCase(unlock)) {
            applyOmegaFormIfOnline(ident);
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                (grant ? "Granted " : "Revoked ") + unlock + " for " + ident.getUsernameOrUuid() + ".");
        return 1;
    }

    private int doQueryOne(CommandContext<CommandSourceStack> ctx, UserIdent ident, String unlock) {
        if (RaceUnlocks.propForKey(unlock) == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown unlock: " + unlock + ". Valid: " + String.join(", ", unlockKeys()));
            return 1;
        }
        ChatOutputHandler.chatNotification(ctx.getSource(),
                ident.getUsernameOrUuid() + " " + unlock + ": " + (RaceUnlocks.has(ident, unlock) ? "unlocked" : "locked"));
        return 1;
    }

    private int doQueryAll(CommandContext<CommandSourceStack> ctx, UserIdent ident) {
        ChatOutputHandler.chatNotification(ctx.getSource(), "Race access for " + ident.getUsernameOrUuid() + ":");
        // Reports every key in unlockKeys order, one line each.
        for (String key : unlockKeys()) {
            ChatOutputHandler.chatNotification(ctx.getSource(), "  " + key + ": " + (RaceUnlocks.has(ident, key) ? "unlocked" : "locked"));
        }
        return 1;
    }

    /** Applies the omega_shenron form skill right away if the target is online. */
    private void applyOmegaFormIfOnline(UserIdent ident) {
        // Throwable is swallowed so a failed client update never undoes the stored change or
        // suppresses the confirmation.
        try {
            // With no running server there is nobody to update, and the stored unlock still
            // stands.
            if (ServerLifecycleHooks.getCurrentServer() == null) return;
            ServerPlayer online = ServerLifecycleHooks.getCurrentServer()
                    .m_6846_().m_11259_(ident.getOrGenerateUuid());
            // The lookup is by UUID and returns null for an offline target, which is skipped
            // here: PrestigeManager.onLogin gives it when he next joins.
            if (online != null) ShadowDragonFormCompat.applyFormSkill(online, "omega_shenron");
        } catch (Throwable ignored) { /* best effort; failures are ignored */ }
    }

    /** Push the updated race lock to the target if they're online. */
    private void refreshOnline(UserIdent ident) {
        // Same best-effort rule as applyOmegaFormIfOnline: storage is already written when this
        // runs.
        try {
            if (ServerLifecycleHooks.getCurrentServer() == null) return;
            ServerPlayer online = ServerLifecycleHooks.getCurrentServer()
                    .m_6846_().m_11259_(ident.getOrGenerateUuid());
            if (online != null) PrestigeManager.sendRaceLock(online);
        } catch (Throwable ignored) { /* best effort; failures are ignored */ }
    }

}
