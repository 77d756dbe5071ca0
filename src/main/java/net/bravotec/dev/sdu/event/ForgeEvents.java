package net.bravotec.dev.sdu.event;

import net.bravotec.dev.sdu.DmzNpc;
import net.bravotec.dev.sdu.hakai.HakaiSequence;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.dragons.MoveChargeTracker;
import net.bravotec.shuruisutilities.energy.RoleAbilities;
import net.bravotec.shuruisutilities.god.AngelParryGuard;
import net.bravotec.shuruisutilities.god.KiWeaponCombat;
import net.bravotec.shuruisutilities.god.RoleMove;
import net.bravotec.shuruisutilities.god.RoleMoveHandler;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.ocarina.OcarinaService;
import net.bravotec.shuruisutilities.ocarina.OcarinaSong;
import net.bravotec.shuruisutilities.ritual.PotaraPoseManager;
import net.bravotec.shuruisutilities.ritual.Ssj5FusionCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.List;
import java.util.Locale;

/**
 * Drives the SDU half and the DragonMineZ-side god roles: it puts their instance listeners on the
 * bus, registers the SSJ5 fusion command, and joins the client's god-move and Hakai keys to their
 * server entries (screen ids {@code god}, {@code hakai} and {@code ocarina} of {@link PacketEditorAction}),
 * and registers {@code /rgentity} and {@code /prestige}, whose modules are not in the suite.
 * Switching {@code Sdu} off unregisters this class, so none of it starts.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ForgeEvents {

    private static boolean listening;

    private ForgeEvents() {
    }

    /** The SSJ5 fusion command has no module of its own; /rgentity and /prestige come with ModuleCommands. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        new Ssj5FusionCommand().onRegisterCommands(event);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.register(new AngelParryGuard());
            MinecraftForge.EVENT_BUS.register(new KiWeaponCombat());
            MinecraftForge.EVENT_BUS.register(new PotaraPoseManager());
        }
        PacketEditorAction.register("god", ForgeEvents::godAction);
        // With Sdu.Hakai off the key does nothing: HakaiManager, which ends a cast, is off as well.
        if (net.bravotec.dev.sdu.modules.SuiteModules.on("Sdu.Hakai")) {
            PacketEditorAction.register("hakai", (player, action, args) ->
                    HakaiSequence.start(player, player.m_9236_(), DmzBridge.stats(player)));
        }
        PacketEditorAction.register("ocarina", ForgeEvents::ocarinaAction);
    }

    /**
     * The Ocarina screen: {@code takeout} puts the instrument in hand, {@code begin <song>} starts a
     * performance and sends the chart's seed back, {@code finish <hits>} scores it and plays the song,
     * {@code putaway} stops.
     */
    private static void ocarinaAction(ServerPlayer player, String action, List<String> args) {
        try {
            switch (action) {
                case "takeout" -> OcarinaService.takeOut(player);
                case "begin" -> {
                    // The client draws the chart from the seed the server scores the hits against.
                    OcarinaSong song = OcarinaSong.valueOf(args.get(0).toUpperCase(Locale.ROOT));
                    long seed = OcarinaService.beginPerformance(player, song);
                    NetworkUtils.sendTo(new PacketEditorData("ocarina", List.of(song.name(), String.valueOf(seed)),
                            List.of()), player);
                }
                case "finish" -> OcarinaService.finishPerformance(player, Integer.parseInt(args.get(0)));
                case "putaway" -> OcarinaService.putAway(player);
                default -> DmzNpc.LOGGER.debug("[dmz_ragnarok] unknown ocarina action {}", action);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            DmzNpc.LOGGER.debug("[dmz_ragnarok] bad ocarina action {} {}: {}", action, args, e.toString());
        }
    }

    /**
     * The source-energy keys: {@code activate} (the move button), {@code charge <move>} when a move
     * key is pressed and {@code release} when it is let go; Hakai casts at once on {@code charge}.
     */
    private static void godAction(ServerPlayer player, String action, List<String> args) {
        switch (action) {
            case "activate" -> RoleAbilities.activate(player);
            case "charge" -> {
                RoleMove move = args.isEmpty() ? null : parse(args.get(0));
                if (move == RoleMove.HAKAI) RoleMoveHandler.handle(player, move);
                else if (move != null) MoveChargeTracker.start(player, move);
            }
            case "release" -> MoveChargeTracker.release(player);
            default -> DmzNpc.LOGGER.debug("[dmz_ragnarok] unknown god action {}", action);
        }
    }

    private static RoleMove parse(String name) {
        try {
            return RoleMove.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
