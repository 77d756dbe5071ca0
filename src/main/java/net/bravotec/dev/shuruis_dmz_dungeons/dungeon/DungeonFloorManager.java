package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomGen;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomLayout;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.GridPlacement;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.SpawnerConversionTask;
import net.bravotec.dev.shuruis_dmz_dungeons.item.FloorTicketItem;

/**
 * Takes players into floors. Entering puts the player in the floor's level at its centre, starts
 * the floor's build (they are held there while it runs) and lands them at the entrance once the
 * rooms stand and the hold is lifted; a boss floor lands them in the arena, where its guardian
 * stands until it falls. A floor's exit portal leads on to the next floor; a boss arena's is at its
 * centre, open once the guardian fell.
 */
public final class DungeonFloorManager {

    /** Players taken in and not yet landed, with their floor. */
    private static final Map<UUID, Integer> WAITING = new HashMap<>();
    /** Players standing on an exit portal, so that standing there takes them on only once. */
    private static final Set<UUID> ON_PORTAL = new HashSet<>();

    private DungeonFloorManager() {}

    public static boolean floorsEnabled() {
        return SuiteModules.on("Dungeons");
    }

    /**
     * A used floor ticket: enters its floor when the player may go there (every boss floor below
     * it cleared) and takes one ticket, unless the floor is unlocked for the player
     * ({@link DungeonTicketUnlocks}), who then goes in without spending one. Returns whether the
     * player went in.
     */
    public static boolean useTicket(ServerPlayer player, ItemStack ticket) {
        int floor = FloorTicketItem.floorOf(ticket);
        if (floor <= 0 || !enterIfCleared(player, floor)) return false;
        if (!DungeonTicketUnlocks.get(player.m_20194_()).floorsFor(player.m_20148_()).contains(floor)) ticket.m_41774_(1);
        return true;
    }

    /** Enters the floor when it exists and every boss floor below it is cleared; tells the player why not. */
    private static boolean enterIfCleared(ServerPlayer player, int floor) {
        MinecraftServer server = player.m_20194_();
        DungeonFloors floors = DungeonFloors.get(server);
        if (floors == null || !floors.isValidFloor(floor)) {
            player.m_213846_(Component.m_237110_("message.dmz_ragnarok.dungeons.no_floor", floor));
            return false;
        }
        for (int n = 1; n < floor; n++) {
            DungeonFloorConfig below = floors.get(n);
            if (below.isBoss() && !DungeonBossUnlocks.clearedFloors(player).contains(n)) {
                player.m_213846_(Component.m_237110_("message.dmz_ragnarok.dungeons.boss_locked", n));
                return false;
            }
        }
        return enter(player, floor);
    }

    /** Puts the player into the floor's level and starts its build; false when floors are off or it has no level. */
    public static boolean enter(ServerPlayer player, int floor) {
        MinecraftServer server = player.m_20194_();
        DungeonFloors floors = DungeonFloors.get(server);
        DungeonFloorConfig cfg = floors == null ? null : floors.get(floor);
        if (cfg == null) return false;
        ServerLevel level = DungeonDimensions.getOrCreateLevel(server, DungeonDimensions.levelForTheme(cfg.theme));
        BlockPos origin = DungeonRoomGen.beginFloor(server, level, floor);
        if (origin == null) return false;
        // A standing floor that nobody is on is reset for the newcomer: a boss floor has its
        // fight-worn terrain put back, another floor its spawners placed afresh. A floor in use is
        // left as it is, so no fight is held up.
        DungeonRoomLayout layout = floors.getLayout(floor);
        if (layout != null && layout.placed && !anyoneOn(level, floor, player)) {
            if (cfg.isBoss()) DungeonRoomGen.restoreArena(server, level, floor);
            else if (layout.spawned) SpawnerConversionTask.respawnFloor(level, origin, layout, cfg.clampedSize(), cfg.enemyPresets);
        }
        BlockPos hold = DungeonRoomGen.standingAt(level, origin.m_123341_(), origin.m_123343_());
        player.m_8999_(level, hold.m_123341_() + 0.5, hold.m_123342_(), hold.m_123343_() + 0.5, player.m_146908_(), 0f);
        WAITING.put(player.m_20148_(), floor);
        Shuruis_dmz_dungeons.LOGGER.info("[{}] {} entered floor {}.", "dmz_ragnarok", player.m_36316_().getName(), floor);
        return true;
    }

    /** Whether a player other than {@code except} is on the floor: in its level and its band of X. */
    private static boolean anyoneOn(ServerLevel level, int floor, ServerPlayer except) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p != except && DungeonFloorLayout.floorNumberForX((int) Math.floor(p.m_20185_())) == floor) return true;
        }
        return false;
    }

    /** The rooms of a floor stand: a boss floor whose guardian has not fallen gets it. */
    public static void onFloorRoomsComplete(MinecraftServer server, int floor) {
        DungeonFloors floors = DungeonFloors.get(server);
        DungeonFloorConfig cfg = floors == null ? null : floors.get(floor);
        if (cfg == null) return;
        if (cfg.isBoss() && !floors.isBossDefeated(floor)) {
            DungeonBossManager.setupFloor(server, server.m_129880_(DungeonDimensions.levelForTheme(cfg.theme)), floor);
        }
    }

    /**
     * A player who steps onto an exit portal of a standing floor goes on to the next floor, once
     * for each time they step on.
     */
    private static void exitPortals(MinecraftServer server, DungeonFloors floors) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            int floor = DungeonFloorLayout.floorNumberForX((int) Math.floor(player.m_20185_()));
            DungeonFloorConfig cfg = floors.get(floor);
            if (WAITING.containsKey(id) || cfg == null || !(player.m_9236_() instanceof ServerLevel level)
                    || !level.m_46472_().equals(DungeonDimensions.levelForTheme(cfg.theme))) continue;
            BlockPos at = player.m_20183_();
            boolean onPortal = false;
            for (BlockPos m : exits(floors, floor, level))
                onPortal |= Math.abs(m.m_123341_() - at.m_123341_()) <= 1 && Math.abs(m.m_123343_() - at.m_123343_()) <= 1
                        && Math.abs(m.m_123342_() - at.m_123342_()) <= 2;
            if (!onPortal) ON_PORTAL.remove(id);
            else if (ON_PORTAL.add(id)) enterIfCleared(player, floor + 1);
        }
    }

    /**
     * The exit portals of a standing floor: those of its portal rooms but the first, which is the
     * entrance; on a boss floor whose guardian fell, the arena's centre where it stood.
     */
    private static List<BlockPos> exits(DungeonFloors floors, int floor, ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        DungeonRoomLayout layout = floors.getLayout(floor);
        if (layout == null || !layout.placed) return out;
        boolean entrance = true;
        for (GridPlacement p : layout.placements) {
            if (p.portalMarkers.isEmpty()) continue;
            if (entrance) { entrance = false; continue; }
            out.addAll(p.portalMarkers);
        }
        BlockPos centre = DungeonBossManager.arenaCentre(floors, floor);
        if (centre != null && floors.isBossDefeated(floor)) out.add(DungeonRoomGen.standingAt(level, centre.m_123341_(), centre.m_123343_()));
        return out;
    }

    /** Lands each waiting player whose floor's rooms stand and who is no longer held by a build. */
    public static void tick(MinecraftServer server) {
        DungeonFloors floors = DungeonFloors.get(server);
        if (floors != null) exitPortals(server, floors);
        if (WAITING.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Integer>> it = WAITING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Integer> e = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            if (player == null || floors == null) { it.remove(); continue; }
            int floor = e.getValue();
            DungeonRoomLayout layout = floors.getLayout(floor);
            if (layout == null || !layout.placed || DungeonRoomGen.isFrozen(player.m_20148_())) continue;
            DungeonFloorConfig cfg = floors.get(floor);
            ServerLevel level = server.m_129880_(DungeonDimensions.levelForTheme(cfg.theme));
            BlockPos cell = DungeonFloorLayout.cellCentre(floor, floors.relocationEpoch(floor));
            BlockPos origin = new BlockPos(cell.m_123341_(), layout.originY, cell.m_123343_());
            BlockPos at = cfg.isBoss() ? DungeonRoomGen.arenaLanding(level, origin, cfg.clampedSize())
                    : DungeonRoomGen.entranceLanding(level, layout, origin);
            player.m_8999_(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, player.m_146908_(), 0f);
            player.m_5661_(Component.m_237110_("message.dmz_ragnarok.dungeons.floor_entered", floor), true);
            it.remove();
            // The guardian is set up on each landing while the floor is not defeated, so one that
            // a bossreset re-locked stands again.
            if (cfg.isBoss() && !floors.isBossDefeated(floor)) DungeonBossManager.setupFloor(server, level, floor);
        }
    }

    public static void reset() {
        WAITING.clear();
        ON_PORTAL.clear();
    }
}
