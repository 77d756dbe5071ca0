package net.bravotec.shuruisutilities.permissions.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.permissions.gui.PermGuiMenu.Screen;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Server-side coordinator for the permissions GUI: opens the menu and consumes
 * a player's next chat message for a pending text prompt (creating a group,
 * or editing a prefix/suffix/priority/parents value).
 */
public class PermGuiManager extends ServerEventHandler {

    /** What a pending chat message is being used for. */
    public enum Input {
        /** Creating a brand-new group; the chat message is the group name. */
        CREATE_GROUP,
        /** Editing the selected group's prefix. */
        PREFIX,
        /** Editing the selected group's suffix. */
        SUFFIX,
        /** Editing the selected group's priority. */
        PRIORITY,
        /** Editing the selected group's parents. */
        PARENTS
    }

    /** A pending chat prompt: which input it is and which group it targets. */
    private record Pending(Input type, String group) {}

    /** Players currently awaiting a chat message, keyed by UUID. */
    private static final Map<UUID, Pending> pending = new HashMap<>();

    /** Opens the permissions GUI at the given screen. */
    public static void open(ServerPlayer player, Screen screen, String group, int page) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, p) -> new PermGuiMenu(id, inv, screen, group, page),
                Component.m_237113_("Permissions Editor")));
    }

    /**
     * Asks the player (via chat) for a single text value. The menu is closed and
     * the next chat message they send answers the prompt.
     *
     * @param player the player to prompt
     * @param type   what the value is for
     * @param group  the group the value applies to
     */
    public static void requestInput(ServerPlayer player, Input type, String group) {
        // put replaces any earlier prompt for this player, so only the latest request is answered.
        pending.put(player.m_20148_(), new Pending(type, group));
        player.m_6915_();

        String prompt;
        switch (type) {
            case CREATE_GROUP -> prompt = "Type the new group name in chat (or 'cancel'):";
            case PREFIX -> prompt = "Type the new prefix in chat ('none' to clear, 'cancel' to abort):";
            case SUFFIX -> prompt = "Type the new suffix in chat ('none' to clear, 'cancel' to abort):";
            case PRIORITY -> prompt = "Type the new priority (a number) in chat (or 'cancel'):";
            case PARENTS -> prompt = "Type the parent group(s), comma-separated ('none' to clear, 'cancel' to abort):";
            default -> throw new IncompatibleClassChangeError();
        }
        ChatOutputHandler.chatNotification(player, prompt);
    }

    /**
     * Intercepts chat from players awaiting input. The message is consumed (not
     * broadcast) and applied on the server thread; the menu is then re-opened.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // remove, not get, so a prompt consumes exactly one message and later chat from the same
        // player is broadcast normally.
        Pending entry = pending.remove(player.m_20148_());
        if (entry == null) return;

        // Cancelled at HIGHEST priority so the typed answer reaches no lower-priority handler and
        // is not broadcast.
        event.setCanceled(true);
        String text = event.getRawText().trim();

        // The prompt is already removed here, so a second message sent before this task runs is
        // treated as ordinary chat.
        player.f_8924_.execute(() -> apply(player, entry, text));
    }

    private static void apply(ServerPlayer player, Pending entry, String text) {
        // Matched after trimming and ignoring case, so " Cancel " also aborts. Creation returns to
        // the list, while edits return to the group.
        if (text.equalsIgnoreCase("cancel")) {
            Screen back = entry.type() == Input.CREATE_GROUP ? Screen.GROUP_LIST : Screen.GROUP_EDIT;
            open(player, back, entry.group(), 0);
            return;
        }

        // "none" clears a prefix/suffix/parents value
        String value = text.equalsIgnoreCase("none") ? "" : text;

        switch (entry.type()) {
            case CREATE_GROUP -> {
                // Uses the raw text, not value, so "none" creates a group literally named none.
                if (APIRegistry.perms.createGroup(text)) {
                    ChatOutputHandler.chatConfirmation(player, "Created group '" + text + "'.");
                } else {
                    ChatOutputHandler.chatError(player, "Could not create group '" + text + "' (already exists?).");
                }
                // After creating, go back to the group list
                open(player, Screen.GROUP_LIST, null, 0);
                return;
            }
            case PREFIX -> APIRegistry.perms.setGroupPermissionProperty(entry.group(), "su.internal.prefix", value);
            case SUFFIX -> APIRegistry.perms.setGroupPermissionProperty(entry.group(), "su.internal.suffix", value);
            case PRIORITY -> {
                try {
                    // Parsed only to validate it. The text itself is stored, so "+5" is saved as
                    // "+5". A non-number changes nothing and still reopens the edit screen.
                    Integer.parseInt(text);
                    APIRegistry.perms.setGroupPermissionProperty(entry.group(), "su.internal.group.priority", text);
                } catch (NumberFormatException e) {
                    ChatOutputHandler.chatError(player, "Priority must be a number.");
                }
            }
            case PARENTS -> APIRegistry.perms.setGroupPermissionProperty(entry.group(), "su.internal.group.parents", value);
        }

        // Reached after every edit, including a rejected priority, so the player always returns to
        // the group's edit screen.
        open(player, Screen.GROUP_EDIT, entry.group(), 0);
    }
}
