/*
 * Keeps one area selection per player in memory, keyed by UUID, and changes it only through the
 * /pos1 and /pos2 commands. Each pick stores a new selection in the picker's current dimension,
 * carrying the other corner over only when it was picked in that same dimension. Commands that
 * work on an area read it through getSelection, and a logout drops it.
 */
package net.bravotec.shuruisutilities.util.selections;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.commons.selections.Selection;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Each player's area selection: two corners picked with {@code /pos1} and {@code /pos2} where the
 * player stands (operators, with the WorldEdit tools switch on). Commands that work on an area
 * read it here. Picking a corner in another dimension starts the selection afresh there.
 */
@Mod.EventBusSubscriber(modid = ShuruisUtilities.MODID)
public final class SelectionHandler {

    private SelectionHandler() {}

    /**
     * A stored selection may still have one corner null, when only one corner has been picked in
     * its dimension.
     */
    private static final Map<UUID, Selection> SELECTIONS = new ConcurrentHashMap<>();

    /** The player's selection, or null when they have picked no corner. */
    public static Selection getSelection(ServerPlayer player) {
        return SELECTIONS.get(player.m_20148_());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // With the switch off, neither command exists and nothing ever fills the map, so
        // getSelection returns null for everyone.
        if (!SuiteModules.on("Admin.WorldEdit")) return;
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Permission level 2 keeps both commands from players below it; pick(ctx, true) sets the
        // first corner and pick(ctx, false) the second.
        dispatcher.register(Commands.m_82127_("pos1").requires(s -> s.m_6761_(2)).executes(ctx -> pick(ctx, true)));
        dispatcher.register(Commands.m_82127_("pos2").requires(s -> s.m_6761_(2)).executes(ctx -> pick(ctx, false)));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Selections are not saved, so a player who logs back in starts with none.
        SELECTIONS.remove(event.getEntity().m_20148_());
    }

    private static int pick(CommandContext<CommandSourceStack> ctx, boolean first) {
        // A source with no player entity, such as the server console, gets an error and a result
        // of 0.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "Only a player can pick a corner.");
            return 0;
        }
        WorldPoint here = new WorldPoint(player);
        Point corner = new Point(here.getX(), here.getY(), here.getZ());
        Selection old = SELECTIONS.get(player.m_20148_());
        // Example: first corner picked in the overworld, then /pos2 in the nether; sameDim is
        // false, so start becomes null and end is the nether corner.
        boolean sameDim = old != null && here.getDimension().equals(old.getDimension());
        Point start = first ? corner : (sameDim ? old.getStart() : null);
        Point end = first ? (sameDim ? old.getEnd() : null) : corner;
        SELECTIONS.put(player.m_20148_(), new Selection(here.getDimension(), start, end));
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Corner %d set to %s.", first ? 1 : 2, corner);
        // A result of 1 tells Brigadier the command succeeded.
        return 1;
    }
}
