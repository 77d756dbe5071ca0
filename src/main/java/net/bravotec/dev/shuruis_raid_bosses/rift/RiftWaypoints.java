package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.dev.sdu.waypoint.Waypoint;
import net.bravotec.dev.sdu.waypoint.WaypointMark;
import net.bravotec.dev.sdu.waypoint.WaypointProviders;

/**
 * Publishes Dimensional Tears into sdu's waypoint map.
 *
 * <p>A Rift is configured by region, but the tear itself sits at one exact
 * coordinate; the map marker is what makes the tear findable.
 *
 * <p>The provider enumerates {@link RiftManager#get()}'s open tears and labels
 * each with its owning Rift's name, falling back to the Rift id. The
 * definitions are fetched once per call, never per tear.
 */
public final class RiftWaypoints {

    private RiftWaypoints() {}

    /** Install the provider. */
    public static void register() {
        WaypointProviders.register(RiftWaypoints::forPlayer);
    }

    private static List<Waypoint> forPlayer(ServerPlayer player) {
        RiftManager manager = RiftManager.get();
        // There is no manager before init() or after clear(); in either case, or with no open
        // tears, the map gets nothing.
        if (manager == null || manager.openTears().isEmpty()) return List.of();

        // One definitions lookup per call, not one per tear.
        RiftDefs defs = RiftDefs.get(player.f_8924_);

        List<Waypoint> out = new ArrayList<>();
        for (RiftManager.OpenTear tear : manager.openTears()) {
            RiftDef def = defs.getDef(tear.riftId);
            // A Rift whose definition is gone is still shown, by its id.
            String name = def != null ? def.label() : tear.riftId;
            out.add(Waypoint.quest(tear.dimension.m_135782_().toString(),
                    tear.pos.m_123341_() + 0.5, tear.pos.m_123342_(), tear.pos.m_123343_() + 0.5,
                    name, WaypointMark.EVENT, true));
        }
        return out;
    }
}
