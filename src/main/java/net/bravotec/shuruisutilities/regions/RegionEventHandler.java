package net.bravotec.shuruisutilities.regions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Flag protection: where the governing flag says deny, players who are not members of the region
 * that holds the point (and do not bypass) may not build or break ({@code build}), use blocks
 * ({@code interact}), or hit other players ({@code pvp}).
 */
public class RegionEventHandler extends ServerEventHandler {

    private static RegionManager rm() { return ModuleRegions.getManager(); }

    private static String dimOf(Level level) {
        return level.m_46472_().m_135782_().toString();
    }

    /** The dimension id an entity is in, as regions name it. */
    public static String dimOf(Entity entity) {
        return dimOf(entity.m_9236_());
    }

    /** Whether a flag denies this player at the position; members of the governing region are let through. */
    static boolean denied(ServerPlayer p, Level level, double x, double y, double z, String flag) {
        return !canBuild(p, dimOf(level), x, y, z, flag);
    }

    /** Whether the flag lets this player act at the point of that dimension (the opposite of {@link #denied}). */
    public static boolean canBuild(ServerPlayer p, String dim, double x, double y, double z, String flag) {
        if (rm().isEmpty() || RegionBypass.isBypassing(p.m_20148_())) return true;
        var here = rm().regionsAt(dim, x, y, z);
        if (here.isEmpty() || here.get(0).isMember(p.m_20148_())) return true;
        return !"deny".equals(rm().flagFrom(here, flag));
    }

    private static boolean deniedAt(ServerPlayer p, Level level, BlockPos pos, String flag) {
        return denied(p, level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, flag);
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p && deniedAt(p, p.m_9236_(), event.getPos(), "build")) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p, "You cannot build in this region.");
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && deniedAt(p, p.m_9236_(), event.getPos(), "build")) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p, "You cannot build in this region.");
        }
    }

    @SubscribeEvent
    public void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && deniedAt(p, event.getLevel(), event.getPos(), "interact")) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p, "You cannot use that in this region.");
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer p && target instanceof ServerPlayer
                && denied(p, target.m_9236_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), "pvp")) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p, "PvP is off in this region.");
        }
    }
}
