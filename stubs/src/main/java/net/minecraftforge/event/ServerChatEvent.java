// Stand-in for Forge's event posted when a player sends a chat line.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A player chats; cancelling keeps the message from being broadcast. */
@Cancelable
public class ServerChatEvent extends Event {

    private final ServerPlayer player;
    private final String rawText;
    private final Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The text as the player typed it. */
    public String getRawText() {
        return rawText;
    }

    /** The line broadcast to everyone when the event is not cancelled. */
    public Component getMessage() {
        return message;
    }
}
