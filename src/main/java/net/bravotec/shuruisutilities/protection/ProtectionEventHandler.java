package net.bravotec.shuruisutilities.protection;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * World protection through the permission zones: breaking, placing, using and touching blocks,
 * touching entities, hurting mobs, PvP, mobs spawning, explosions, trampling farmland, sleeping in
 * beds and players getting hungry each need a {@code su.protection} node at the place where it
 * happens. Everybody holds the nodes by default;
 * an area, world or group entry that denies one closes it there.
 */
public class ProtectionEventHandler extends ServerEventHandler {

    public static final String PERM_PVP = "su.protection.pvp";
    public static final String PERM_BREAK = "su.protection.break";
    public static final String PERM_PLACE = "su.protection.place";
    public static final String PERM_USE = "su.protection.use";
    public static final String PERM_INTERACT = "su.protection.interact";
    public static final String PERM_INTERACT_ENTITY = "su.protection.interact.entity";
    public static final String PERM_MOBSPAWN = "su.protection.mobspawn";
    public static final String PERM_NEEDS_FOOD = "su.protection.needsfood";
    public static final String PERM_DAMAGE_TO = "su.protection.damageto";
    public static final String PERM_EXPLOSION = "su.protection.explosion";
    public static final String PERM_TRAMPLE = "su.protection.trample";
    public static final String PERM_SLEEP = "su.protection.sleep";

    /** How long a player who has just turned PvP on is kept out of PvP. */
    private static final long PVP_GRACE_MS = 30_000L;

    /** The world itself, for what happens without a player: it is in no group but everybody's. */
    private static final UserIdent WORLD = UserIdent.get(new UUID(0L, 0L), "$world");

    private static final Map<UUID, Long> pvpGraceUntil = new ConcurrentHashMap<>();

    /**
     * Whether the protection is on for this start, set when the permissions module is built; with
     * that module or Admin.Protection off, every place is open.
     */
    public static boolean enforced;

    /** Registers the nodes of the protection screen and the damage nodes; all of them open to everybody. */
    public static void registerPermissions() {
        for (List<String> row : ProtectionGui.flagRows(Zone.GROUP_DEFAULT)) {
            APIRegistry.perms.registerPermission(row.get(1), DefaultPermissionLevel.ALL, row.get(0));
        }
        APIRegistry.perms.registerPermission(PERM_DAMAGE_TO + ".*", DefaultPermissionLevel.ALL,
                "Hurt an entity (su.protection.damageto.<entity id>) or a kind of mob (.hostile, .tamed, .passive)");
    }

    /** The entity's type id as node segments, such as {@code minecraft.zombie}. */
    public static String getEntityName(Entity entity) {
        return EntityType.m_20613_(entity.m_6095_()).toString().replace(':', '.');
    }

    private static String blockName(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().replace(':', '.');
    }

    /** The player's access at a point; with the protection off, or no permission system, nothing is protected. */
    private static boolean allowed(ServerPlayer player, WorldPoint point, String node) {
        return !enforced || APIRegistry.perms == null || APIRegistry.perms.checkUserPermission(UserIdent.get(player), point, node);
    }

    private static boolean allowedAt(ServerPlayer player, Level level, BlockPos pos, String node) {
        return allowed(player, new WorldPoint(level, pos), node);
    }

    /** What the world may do by itself at a point, such as spawn a mob: what everybody may do there. */
    private static boolean worldAllows(Level level, BlockPos pos, String node) {
        return !enforced || APIRegistry.perms == null || APIRegistry.perms.checkUserPermission(WORLD, new WorldPoint(level, pos), node);
    }

    /** True when each of the two may fight where they stand and neither is in a PvP grace. */
    public static boolean pvpAllowedBetween(ServerPlayer attacker, ServerPlayer target) {
        if (inPvpGrace(attacker) || inPvpGrace(target)) {
            return false;
        }
        return allowed(attacker, new WorldPoint(attacker), PERM_PVP) && allowed(target, new WorldPoint(target), PERM_PVP);
    }

    /**
     * Keeps a player who has just turned PvP on out of PvP for a short while, so that nobody can be
     * killed at the moment the flag changes.
     */
    public static void grantPvpEnableDeathGrace(ServerPlayer player, String reason) {
        pvpGraceUntil.put(player.m_20148_(), System.currentTimeMillis() + PVP_GRACE_MS);
        ChatOutputHandler.chatNotification(player, "PvP is on (%s): you are safe from other players for %d seconds.",
                reason, PVP_GRACE_MS / 1000);
    }

    private static boolean inPvpGrace(ServerPlayer player) {
        Long until = pvpGraceUntil.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        if (until > System.currentTimeMillis()) {
            return true;
        }
        pvpGraceUntil.remove(player.m_20148_());
        return false;
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && !allowedAt(player, player.m_9236_(), event.getPos(),
                PERM_BREAK + "." + blockName(event.getLevel().m_8055_(event.getPos())))) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You may not break blocks here.");
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !allowedAt(player, player.m_9236_(), event.getPos(),
                PERM_PLACE + "." + blockName(event.getPlacedBlock()))) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You may not place blocks here.");
        }
    }

    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && !allowedAt(player, event.getLevel(), event.getPos(),
                PERM_USE + "." + blockName(event.getLevel().m_8055_(event.getPos())))) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You may not use that here.");
        }
    }

    /** Hitting a block, which is also how breaking it starts. */
    @SubscribeEvent
    public void onTouchBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && !allowedAt(player, event.getLevel(), event.getPos(),
                PERM_INTERACT + "." + blockName(event.getLevel().m_8055_(event.getPos())))) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You may not touch that here.");
        }
    }

    /** A mob new to the world (not one loaded back with its chunk) needs its spawn node where it appears. */
    @SubscribeEvent
    public void onSpawn(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && !event.loadedFromDisk()
                && !worldAllows(event.getLevel(), mob.m_20183_(), PERM_MOBSPAWN + "." + getEntityName(mob))) {
            event.setCanceled(true);
        }
    }

    /** An explosion leaves standing the blocks where explosions are closed. */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(pos -> !worldAllows(event.getLevel(), pos, PERM_EXPLOSION));
    }

    /** Trampling farmland needs the trampler's node: a player's own, a mob's what everybody may do there. */
    @SubscribeEvent
    public void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        String node = PERM_TRAMPLE + "." + getEntityName(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player ? !allowedAt(player, player.m_9236_(), event.getPos(), node)
                : !worldAllows(event.getEntity().m_9236_(), event.getPos(), node)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !allowedAt(player, player.m_9236_(), event.getPos(), PERM_SLEEP)) {
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
            ChatOutputHandler.chatError(player, "You may not sleep here.");
        }
    }

    /** Where food is not needed, the food bar is kept full; looked at once a second. */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_8924_.m_129921_() % 20 != 0) {
            return;
        }
        FoodData food = player.m_36324_();
        if (food.m_38702_() < 20 && !allowed(player, new WorldPoint(player), PERM_NEEDS_FOOD)) {
            food.m_38705_(20);
            food.m_38717_(5.0F);
        }
    }

    @SubscribeEvent
    public void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && !allowed(player, new WorldPoint(event.getTarget()),
                PERM_INTERACT_ENTITY + "." + getEntityName(event.getTarget()))) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You may not interact with that here.");
        }
    }

    /** A blow needs PvP between two players, else the entity's node and its kind's node where it stands. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity target = event.getTarget();
        boolean ok;
        if (target instanceof ServerPlayer other) {
            ok = pvpAllowedBetween(player, other);
        } else {
            WorldPoint point = new WorldPoint(target);
            ok = allowed(player, point, PERM_DAMAGE_TO + "." + getEntityName(target));
            if (ok && target instanceof LivingEntity living && MobType.getMobType(living) != MobType.UNKNOWN) {
                ok = allowed(player, point, MobType.getMobType(living).getDamageToPermission());
            }
        }
        if (!ok) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, target instanceof ServerPlayer ? "PvP is not allowed here." : "You may not hurt that here.");
        }
    }
}
