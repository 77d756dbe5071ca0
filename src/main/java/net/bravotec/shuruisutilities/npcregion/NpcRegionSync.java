package net.bravotec.shuruisutilities.npcregion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.npcregion.network.PacketNpcRegionSync;

/**
 * Builds the NpcRegion sync payload (one row per region box with its display info, plus the
 * manage flag) and ships it to one player or broadcasts to all. Display fields per region are
 * copied onto each of its boxes.
 */
public final class NpcRegionSync {
    private NpcRegionSync() {}

    private static List<PacketNpcRegionSync.Row> rows() {
        List<PacketNpcRegionSync.Row> rows = new ArrayList<>();
        for (NpcRegion r : ModuleNpcRegion.getManager().all()) {
            // Compact summary: the single entity type, an "n NPC types" marker, or a placeholder
            // when the region has no NPCs.
            String entity;
            if (r.npcs.isEmpty()) entity = "(no NPCs)";
            else if (r.npcs.size() == 1) entity = r.npcs.get(0).entityTypeId;
            else entity = r.npcs.size() + " NPC types";
            int totalCap = 0; int tpMin = 0, tpMax = 0, balMin = 0, balMax = 0;
            // Minimums skip non-positive values, so an NPC without a range does not drag the
            // region minimum to 0. With tpMin values 0, 5 and 3, the result is 3. Maximums simply
            // take the largest value, starting from 0.
            for (NpcSpawnConfig c : r.npcs) { totalCap += c.maxSpawns; tpMin = min0(tpMin, c.tpMin); tpMax = Math.max(tpMax, c.tpMax); balMin = min0(balMin, c.balMin); balMax = Math.max(balMax, c.balMax); }

            // A region with no boxes contributes no rows, so clients never see it.
            for (NpcRegion.Box b : r.boxes) {
                PacketNpcRegionSync.Row row = new PacketNpcRegionSync.Row(r.name, r.dim, b.minX, b.minZ, b.maxX, b.maxZ,
                        entity, totalCap, tpMin, tpMax, balMin, balMax);
                // Null text fields are sent as "", so the payload never carries null strings.
                row.minY = b.minY; row.maxY = b.maxY;
                row.title = r.title == null ? "" : r.title;
                row.description = r.description == null ? "" : r.description;
                row.difficulty = r.difficulty == null ? "" : r.difficulty;
                row.showTitle = r.showTitle; row.showHud = r.showHud; row.color = r.color == null ? "" : r.color;
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean canManage(ServerPlayer player) {
        return APIRegistry.perms.checkPermission(player, "su.npcregion.admin");
    }

    /** Smallest positive value seen so far; 0 means none yet. */
    private static int min0(int cur, int v) { if (v <= 0) return cur; return cur == 0 ? v : Math.min(cur, v); }

    /** Sync everything to one player. */
    public static void sendTo(ServerPlayer player) {
        NetworkUtils.sendTo(new PacketNpcRegionSync(rows(), canManage(player)), player);
    }

    /** Broadcast the current region set to every online player. */
    public static void syncAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Rows are built once and shared by every player; only the manage flag differs per player.
        List<PacketNpcRegionSync.Row> rows = rows();
        for (ServerPlayer player : server.m_6846_().m_11314_()) NetworkUtils.sendTo(new PacketNpcRegionSync(rows, canManage(player)), player);
    }
}
