/*
 * Connects Forge server events to the dungeon managers. Start-up creates the levels, and every
 * server tick runs floor generation, guardians, crates and floor entry in that order. Stopping
 * clears their static state. Right-clicks on a ticket or a crate block are turned into an entry or
 * an open.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlockEntity;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonBossManager;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonCrates;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonDimensions;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorManager;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomGen;
import net.bravotec.dev.shuruis_dmz_dungeons.item.FloorTicketItem;

/**
 * Drives the dungeon half: creates the dungeon levels at start, ticks the floor builds, guardians,
 * crate announcements and floor entries, stops them at shutdown, and turns a used ticket or crate
 * into an entry or an open.
 */
@Mod.EventBusSubscriber
public final class ForgeEvents {

    private ForgeEvents() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // When the Dungeons module is off, no levels are created at start; the other handlers do
        // not check this.
        if (!DungeonFloorManager.floorsEnabled()) return;
        MinecraftServer server = event.getServer();
        // The OVERWORLD-themed level must exist before DungeonFloors.get, which returns null until
        // it does; that is why floors is not null below.
        DungeonDimensions.getOrCreateLevel(server, DungeonDimensions.levelForTheme("OVERWORLD"));
        DungeonFloors floors = DungeonFloors.get(server);
        // One call per floor's theme. Floors that share a theme pass the same key to
        // getOrCreateLevel again.
        for (int n = 1; n <= floors.count(); n++) {
            DungeonDimensions.getOrCreateLevel(server, DungeonDimensions.levelForTheme(floors.get(n).theme));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each manager works once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // DungeonFloorManager runs last, so a layout that became placed earlier in this tick can
        // land its waiting players in the same tick.
        DungeonRoomGen.tick(server);
        DungeonBossManager.tick(server);
        DungeonCrates.tick(server);
        DungeonFloorManager.tick(server);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static state in these managers would otherwise carry over into the next server start
        // within the same process.
        DungeonRoomGen.onServerStopping();
        DungeonBossManager.reset();
        DungeonCrates.clearPending();
        DungeonFloorManager.reset();
    }

    /** A guardian whose config turns vanilla drops off ({@code sdd_novanilla}) drops only its share rewards. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity().getPersistentData().m_128471_("sdd_novanilla")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Any FloorTicketItem triggers an entry attempt. The result of useTicket is ignored and
        // the event is not canceled.
        if (event.getEntity() instanceof ServerPlayer player && event.getItemStack().m_41720_() instanceof FloorTicketItem) {
            DungeonFloorManager.useTicket(player, event.getItemStack());
        }
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(level.m_8055_(event.getPos()).m_60734_() instanceof CrateBlock)) return;
        // -1 when the block entity is missing or is not a CrateBlockEntity.
        int variantTier = level.m_7702_(event.getPos()) instanceof CrateBlockEntity be ? be.variantTier() : -1;
        // The event is canceled only when the crate opened; otherwise the normal block use goes
        // ahead.
        if (DungeonCrates.openFromBlock(player, level, event.getPos(), variantTier)) event.setCanceled(true);
    }
}
