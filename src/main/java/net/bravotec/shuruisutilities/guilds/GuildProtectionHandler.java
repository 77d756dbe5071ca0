package net.bravotec.shuruisutilities.guilds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildFlag;
import net.bravotec.shuruisutilities.guilds.model.GuildPermission;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidSpoils;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidCloneEntity;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Guards claimed land: only members build there, only members whose rank allows it hurt the
 * guild's NPCs (and the raiders of an active raid the clones that defend against it), players
 * fight there only where the guild has switched PvP on, and monsters appear, explosions break
 * blocks and mobs change blocks there only where it has switched that flag on. A guild holding raid spoils on a planet builds and
 * breaks there whatever its claims. Holders of
 * su.guilds.admin.bypass pass everything. ModuleGuilds registers one instance at server start.
 */
public class GuildProtectionHandler {

    private static volatile boolean protecting;

    public GuildProtectionHandler() {
        protecting = true;
    }

    /** True once the handler is on the bus. */
    public static boolean protecting() {
        return protecting;
    }

    /** NPCs on claimed land are guarded: mobs, never players. */
    public static boolean isProtectedNpc(LivingEntity entity) {
        return entity instanceof Mob && !(entity instanceof Player);
    }

    /**
     * Whether the player may act on the guild's land: bypass holders always, members when their
     * rank (or override) has the permission; a null permission asks for membership alone.
     */
    public static boolean canAffect(ServerPlayer player, Guild guild, GuildPermission perm) {
        if (bypasses(player)) return true;
        if (!guild.isMember(player.m_20148_())) return false;
        return perm == null || guild.hasPermission(player.m_20148_(), perm);
    }

    private static boolean bypasses(ServerPlayer player) {
        return APIRegistry.perms != null && APIRegistry.perms.checkPermission(player, "su.guilds.admin.bypass");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && refuseBuild(player, event)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && refuseBuild(player, event)) event.setCanceled(true);
    }

    private static boolean refuseBuild(ServerPlayer player, BlockEvent event) {
        Guild owner = GuildManager.claimOwner(player.m_9236_(), event.getPos());
        if (owner == null || canAffect(player, owner, null)) return false;
        Guild own = GuildManager.guildOf(player.m_20148_());
        if (own != null && GuildRaidSpoils.get(player.m_20194_()).holds(own.id, player.m_9236_(), event.getPos())) return false;
        ChatOutputHandler.chatError(player, "This land belongs to the guild %s.", owner.name);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(LivingAttackEvent event) {
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof ServerPlayer attacker)) return;
        LivingEntity target = event.getEntity();
        Guild owner = GuildManager.claimOwner(target.m_9236_(), target.m_20183_());
        if (owner == null) return;
        if (target instanceof Player) {
            // Fights on claimed land need the guild's PvP flag, for members and strangers alike.
            if (!owner.flag(GuildFlag.PVP) && !bypasses(attacker)) {
                ChatOutputHandler.chatError(attacker, "PvP is off on %s's land.", owner.name);
                event.setCanceled(true);
            }
        } else if (isProtectedNpc(target) && !canAffect(attacker, owner, GuildPermission.DAMAGE_NPC)
                && !(target instanceof GuildRaidCloneEntity clone && clone.fights(attacker))) {
            ChatOutputHandler.chatError(attacker, "You may not hurt %s's NPCs.", owner.name);
            event.setCanceled(true);
        }
    }

    /** An explosion leaves standing the blocks on claimed land whose guild has not switched explosions on. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onExplosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(pos -> {
            Guild owner = GuildManager.claimOwner(event.getLevel(), pos);
            return owner != null && !owner.flag(GuildFlag.EXPLOSIONS);
        });
    }

    /** A mob on claimed land changes no block there unless the guild has switched mob griefing on. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onMobGriefing(EntityMobGriefingEvent event) {
        Guild owner = GuildManager.claimOwner(event.getEntity().m_9236_(), event.getEntity().m_20183_());
        if (owner != null && !owner.flag(GuildFlag.MOBGRIEFING)) event.setResult(Event.Result.DENY);
    }

    /** A monster new to claimed land (not one loaded back with its chunk) needs the guild's monsters flag. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onSpawn(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Enemy) || event.loadedFromDisk()) return;
        Guild owner = GuildManager.claimOwner(event.getLevel(), event.getEntity().m_20183_());
        if (owner != null && !owner.flag(GuildFlag.MONSTERS)) event.setCanceled(true);
    }
}
