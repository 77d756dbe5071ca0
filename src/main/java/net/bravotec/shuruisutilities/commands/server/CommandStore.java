/*
 * Shows players the configured store link under a translated header, or an error telling an admin
 * where to set it when no link is configured. The console gets only the raw configured value.
 * configured() is public and static and holds the single rule for whether a link counts as set.
 */
package net.bravotec.shuruisutilities.commands.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.SUConfig;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /buy}, {@code /store}, {@code /shop} — shows the server's store link.
 *
 * The URL is the admin config value StoreUrl.
 */
public class CommandStore extends ShuruisUtilitiesCommandBuilder {

    public CommandStore(boolean enabled) { super(enabled); }

    /** True when a store URL is configured. */
    public static boolean configured() {
        // Null, empty and whitespace-only values all count as unset; for example, "   " gives
        // false.
        return SUConfig.storeUrl != null && !SUConfig.storeUrl.isBlank();
    }

    @Override
    @NotNull
    public String getPrimaryAlias() { return "buy"; }

    @Override
    protected String[] getDefaultSecondaryAliases() {
        // These work alongside the primary alias buy, so all three names run the same command.
        return new String[]{"store", "shop"};
    }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.ALL; }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Takes no arguments; the params value is ignored by both process methods.
        return this.baseBuilder.executes(ctx -> this.execute(ctx, "blank"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        this.send(ctx);
        return 1;
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // The console receives the value as is, without the configured check, the header or link
        // filtering.
        ChatOutputHandler.sendMessage(ctx.getSource(), SUConfig.storeUrl);
        return 1;
    }

    private void send(CommandContext<CommandSourceStack> ctx) {
        // Stops after the error, so no header is sent without a link.
        if (!configured()) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "This server has not set a store link. An admin can set StoreUrl in the Misc section of the config.");
            return;
        }
        ChatOutputHandler.sendMessage(ctx.getSource(),
                Component.m_237115_("message.dmz_ragnarok.core.store_header"));
        // The URL goes through filterChatLinks before sending, unlike the console path.
        ChatOutputHandler.sendMessage(ctx.getSource(), ChatOutputHandler.filterChatLinks(SUConfig.storeUrl));
    }
}
