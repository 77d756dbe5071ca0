/*
 * Lifts a ban given only a player name, clearing both this mod's tempban timeout and the entry in
 * the server's user ban list. execute first resolves a GameProfile from a name lookup or a
 * UserIdent. It then uses the profile's id to drop the tempban timeout and blank the stored
 * reason, and removes the profile from the ban list. Only if one of these steps found an active
 * ban is the unban recorded in ShardPunishments and announced; otherwise the sender gets an error.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.UserBanList;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.misc.Translator;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.util.PlayerInfo;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandUnban extends ShuruisUtilitiesCommandBuilder {
    
    public CommandUnban(boolean enabled) {
        super(enabled);
    }
    
    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "unban";
    }
    
    @Override
    protected String[] getDefaultSecondaryAliases() {
        return new String[]{"pardon"};
    }
    
    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }
    
    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }
    
    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // word() takes a single token with no spaces, so the name is passed on exactly as typed.
        return baseBuilder.then(Commands.m_82129_("player", StringArgumentType.word())
            .executes(ctx -> this.execute(ctx)));
    }
    
    public int execute(CommandContext<CommandSourceStack> ctx, String... params) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().m_81377_();
        boolean unbanned = false;
        
        // When m_129927_ returns null, the lookup is skipped and cached is empty instead of
        // throwing.
        Optional<GameProfile> cached = server.m_129927_() == null ? Optional.<GameProfile>empty() : server.m_129927_().m_10996_(name);
        UserIdent ident = UserIdent.get(name, ctx.getSource(), true);
        // A cached profile wins; the UserIdent's profile is used only if it has a UUID, otherwise
        // profile stays null and only the raw name is left.
        GameProfile profile = cached.orElse(ident != null && ident.hasUuid() ? ident.getGameProfile() : null);
        
        // Rebuilds the ident from the resolved profile so that the permission property below can
        // still be cleared when the name lookup gave no ident.
        if (ident == null && profile != null && profile.getId() != null) {
            ident = UserIdent.get(profile);
        }
        
        if (profile != null && profile.getId() != null) {
            PlayerInfo pi = PlayerInfo.get(profile.getId());
            if (pi != null) {
                // Only an unexpired tempban counts as an unban; an expired timeout is still
                // removed but leaves unbanned false.
                if (pi.getRemainingTimeout("tempban") > 0L) {
                    unbanned = true;
                }
                
                pi.removeTimeout("tempban");
            }
            
            if (ident != null && APIRegistry.perms != null) {
                APIRegistry.perms.setPlayerPermissionProperty(ident, "tempban.reason", "");
            }
        }
        
        UserBanList banList = server.m_6846_().m_11295_();

        // A null profile skips every step that can set unbanned, so a name that resolves to no
        // profile always ends in the not-banned error.
        if (profile != null && banList.m_11406_(profile)) {
            banList.m_11393_(profile);
            unbanned = true;
        }
        
        if (unbanned) {
            // The unban is logged with a 0L duration and a null fourth argument.
            ShardPunishments.record(ctx.getSource(), "UNBAN", profile != null ? profile.getId() : null, profile != null ? profile.getName() : name, null, 0L);
            ChatOutputHandler.sendMessage(ctx.getSource(), Translator.format("Player %s has been unbanned", (profile != null ? profile.getName() : name)));
        } else {
            ChatOutputHandler.chatError(ctx.getSource(), "Player %s is not banned", name);
        }
        
        // Returns 1 even when nothing was unbanned, so the failure shows up only as the chat
        // error.
        return 1;
    }
}
