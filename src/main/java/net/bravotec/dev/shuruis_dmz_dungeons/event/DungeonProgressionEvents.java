/*
 * Tracks how much damage players deal to floor guardians and settles each guardian's death. Damage
 * handling keys the recorded amount by the guardian's UUID and the attacker's UUID. Death handling
 * reads the floor number from the entity's "sdd_floor_boss" tag. It then runs
 * DungeonBossManager.distributeRewards before DungeonBossDamage.clear for the same UUID, and
 * finally notifies every player in that floor's X band.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonBossDamage;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonBossManager;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonBossUnlocks;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors;

/**
 * Dungeon-progression listeners: records player damage on floor guardians, and on death of a
 * guardian distributes rewards, notifies the boss manager and records the clear for players on
 * that floor.
 */
@Mod.EventBusSubscriber
public final class DungeonProgressionEvents {

    /**
     * Both handlers are static, so the class is never instantiated.
     */
    private DungeonProgressionEvents() {
    }

    /** Record player damage on floor guardians. */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        if (!DungeonBossDamage.isBoss(target.m_20148_())) return;
        // Damage is recorded only when the source's entity is a Player; damage from mobs, the
        // environment or other sources is ignored.
        if (event.getSource().m_7639_() instanceof Player attacker) {
            DungeonBossDamage.record(target.m_20148_(), attacker.m_20148_(), event.getAmount());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!entity.getPersistentData().m_128441_("sdd_floor_boss")) return;
        int floorNumber = entity.getPersistentData().m_128451_("sdd_floor_boss");
        // A tag value of zero or below is not a valid floor, so the death is left unprocessed.
        if (floorNumber <= 0) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;

        DungeonFloors floors = DungeonFloors.get(server);
        // A missing floor table or floor entry skips only the rewards; the damage tally is still
        // cleared and the defeat is still reported.
        DungeonFloorConfig config = floors == null ? null : floors.get(floorNumber);
        if (config != null) {
            DungeonBossManager.distributeRewards(server, floorNumber, entity.m_20148_(), config.boss);
        }
        DungeonBossDamage.clear(entity.m_20148_());
        DungeonBossManager.onBossDefeated(server, level, floorNumber);
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Boss floor {} guardian defeated; the way past this floor is open.",
                "dmz_ragnarok", floorNumber);

        // The message is built once and reused for each matching player.
        Component msg = net.minecraft.network.chat.Component.m_237115_(
                "message.dmz_ragnarok.dungeons.portal_boss_cleared");
        for (ServerPlayer p : level.m_6907_()) {
            // Floors are laid out along X in bands of 100000 blocks; players in this floor's band
            // get the clear recorded and are notified.
            if ((int) Math.round(p.m_20185_() / 100000.0) == floorNumber) {
                DungeonBossUnlocks.recordCleared(p, floorNumber);
                p.m_5661_(msg, true);
            }
        }
    }

}
