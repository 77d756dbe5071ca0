// Stand-in for the host's command source: who runs a command, where, with which op level, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * Literal text here, where Minecraft uses the permissions.requires.player translation key.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.m_237113_("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, pos, rot, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = pos;
        this.rotation = rot;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** m_81324_: withSuppressedOutput. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    /** m_81377_: getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** m_81371_: getPosition. */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** m_81368_: getTextName. */
    public String m_81368_() {
        return textName;
    }

    /** m_81357_: getDisplayName. */
    public Component m_81357_() {
        return displayName;
    }

    /** m_6761_: hasPermission. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** m_81373_: getEntity, null for the console. */
    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    /** m_230896_: getPlayer, null when no player runs the command. */
    @Nullable
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** m_81375_: getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /** m_288197_: sendSuccess; with broadcast, operators online also see it, as "[Name: text]". */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (silent) return;
        Component text = message.get();
        if (source.m_6999_()) source.m_213846_(text);
        if (!broadcastToOps) return;
        // Unlike Minecraft, this skips the source's shouldInformAdmins check and the
        // sendCommandFeedback and logAdminCommands gamerules, never echoes to the server console,
        // and builds the note from literal text rather than the chat.type.admin translation.
        Component note = Component.m_237113_("[").m_7220_(displayName).m_130946_(": ").m_7220_(text).m_130946_("]")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p != source && server.m_6846_().m_11303_(p.m_36316_())) p.m_213846_(note);
        }
    }

    /** m_81352_: sendFailure, in red. */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public Collection<String> m_5982_() {
        return Arrays.asList(server.m_7641_());
    }
}
