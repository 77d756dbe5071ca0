/*
 * Writes rate-limited warning logs explaining why a player's hit did no damage: refused by a named
 * guard, refused by DragonMineZ's own stun check before any Forge event, or cut to zero by an NPC
 * defense curve. Each public entry point first checks enabled(), then a per-attacker timestamp map
 * so one attacker yields at most one message of a kind every five seconds, then formats attacker,
 * target, location and a stun snapshot from the attacker's stats capability. Each wraps its whole
 * body in a catch-all, so a failing lookup drops the message instead of throwing into the caller.
 */
package net.bravotec.dev.sdu.diagnostics;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.dev.sdu.modules.SuiteModules;

import org.slf4j.Logger;

public final class HitDiagnostics {

    public static final String MODULE_KEY = "HitDiagnostics";

    private HitDiagnostics() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final long COOLDOWN_MS = 5_000;
    /**
     * Shared by denied and dmzMeleeStunBlocked, keyed by the attacker's UUID, so a guard denial
     * and a stun block from the same attacker within the cooldown suppress each other.
     */
    private static final Map<UUID, Long> LAST_LOGGED = new ConcurrentHashMap<>();
    public static boolean enabled() {
        // Any Throwable from the module switch reads as disabled, so diagnostics stay silent
        // instead of failing the caller.
        try { return SuiteModules.on(MODULE_KEY); } catch (Throwable t) { return false; }
    }

    public static void denied(Player attacker, Entity target, String guardClass, String guardMethod,
                              String gate, String detail) {
        try {
            if (!enabled()) return;
            // A null attacker skips the cooldown entirely, so hits with no player attacker are
            // logged every time.
            if (attacker != null) {
                long now = System.currentTimeMillis();
                Long last = LAST_LOGGED.get(attacker.m_20148_());
                // Example: last log at 10000 ms, a hit at 14999 ms gives 4999 < 5000 and is
                // dropped; one at 15000 ms logs and restamps the map.
                if (last != null && now - last < COOLDOWN_MS) return;
                LAST_LOGGED.put(attacker.m_20148_(), now);
            }
            // A null detail prints as empty, and the two location arguments fall back to ? when
            // there is no target.
            LOGGER.warn(
                "[hitdiag] DENIED by {}#{} [{}]: attacker={} target={} at {} {} :: {} :: {}",
                guardClass, guardMethod, gate,
                describePlayer(attacker), describeEntity(target),
                target == null ? "?" : target.m_9236_().m_46472_().m_135782_(),
                target == null ? "?" : blockPos(target),
                detail == null ? "" : detail,
                stunFlags(attacker)
            );
        } catch (Throwable ignored) {
        }
    }

    public static void dmzMeleeStunBlocked(ServerPlayer attacker) {
        try {
            // Unlike denied, a null attacker returns early here because the location in the
            // message is read from the attacker itself.
            if (!enabled() || attacker == null) return;
            long now = System.currentTimeMillis();
            Long last = LAST_LOGGED.get(attacker.m_20148_());
            if (last != null && now - last < COOLDOWN_MS) return;
            LAST_LOGGED.put(attacker.m_20148_(), now);
            LOGGER.warn(
                "[hitdiag] DENIED by DragonMineZ CombatAttackRequestC2S [dmz-stun]: "
                    + "attacker={} at {} {} :: the hit never reached the suite, DMZ's own "
                    + "stun gate refused it server-side before any Forge event fired :: {}",
                describePlayer(attacker),
                attacker.m_9236_().m_46472_().m_135782_(),
                blockPos(attacker),
                stunFlags(attacker)
            );
        } catch (Throwable ignored) {
        }
    }

    public static void zeroedByNpcDefense(Player attacker, Entity victim, double raw,
                                          double defense, double cancelThreshold) {
        try {
            if (!enabled()) return;
            if (attacker != null) {
                long now = System.currentTimeMillis();
                // Uses its own ZERO_LOGGED map, so zeroed-damage reports are rate-limited
                // independently of the denial messages.
                Long last = ZERO_LOGGED.get(attacker.m_20148_());
                if (last != null && now - last < COOLDOWN_MS) return;
                ZERO_LOGGED.put(attacker.m_20148_(), now);
            }
            // Break-even is the raw-damage floor quoted in the message: defense 40 with threshold
            // 0.5 gives 80.0; a threshold of zero or below yields NaN, which the %.1f format
            // prints as NaN.
            double breakEven = cancelThreshold > 0 ? defense / cancelThreshold : Double.NaN;
            LOGGER.warn(
                "[hitdiag] ZEROED by the suite's NPC defense curve [npc-defense]: "
                    + "attacker={} target={} at {} {} :: the hit LANDED and no gate refused it, "
                    + "NpcDefenseCurve reduced {} raw damage to 0 against defense {} :: this NPC "
                    + "ignores any raw hit at or below {}, so it is over-tuned for this attacker "
                    + "rather than bugged",
                describePlayer(attacker), describeEntity(victim),
                victim == null ? "?" : victim.m_9236_().m_46472_().m_135782_(),
                victim == null ? "?" : blockPos(victim),
                String.format("%.1f", raw),
                String.format("%.1f", defense),
                String.format("%.1f", breakEven)
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Declared below the method that uses it, but both maps are created during class
     * initialisation, before any static method can run.
     */
    private static final Map<UUID, Long> ZERO_LOGGED = new ConcurrentHashMap<>();

    public static String stunFlags(Player player) {
        if (player instanceof ServerPlayer server) {
            try {
                // A missing capability resolves to null rather than throwing and gets its own
                // unavailable message, distinct from the exception case below.
                StatsData data = server.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
                if (data == null) return "dmzStun(unavailable: no stats capability)";
                Status status = data.getStatus();
                return "dmzStun(stunned=" + status.isStunned()
                    + " stunEffect=" + status.isStunEffect()
                    + " knockedDown=" + status.isKnockedDown()
                    + " strikeLocked=" + status.isStrikeLocked()
                    + " " + stunEffectState(server)
                    + " hasCharacter=" + status.isHasCreatedCharacter() + ")";
            } catch (Throwable t) {
                return "dmzStun(unavailable: " + t.getClass().getSimpleName() + ")";
            }
        }
        return "dmzStun(unavailable: not a server player)";
    }

    private static String stunEffectState(ServerPlayer player) {
        try {
            MobEffectInstance inst = player.m_21124_(MainEffects.STUN.get());
            // A null instance from m_21124_ is reported as ABSENT; otherwise the two printed
            // values are read straight from the instance.
            if (inst == null) return "stunMobEffect=ABSENT";
            return "stunMobEffect=PRESENT ticksLeft=" + inst.m_19557_() + " amplifier=" + inst.m_19564_();
        } catch (Throwable t) {
            return "stunMobEffect=unreadable(" + t.getClass().getSimpleName() + ")";
        }
    }

    private static String describePlayer(Player player) {
        if (player == null) return "environment/none";
        return player.m_36316_().getName() + "/" + player.m_20148_();
    }

    private static String describeEntity(Entity entity) {
        if (entity == null) return "none";
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // When the entity type has no registry key, the text from m_20675_ on the type is used so
        // the line still names the target.
        String typeId = id != null ? id.toString() : entity.m_6095_().m_20675_();
        return typeId + "/" + entity.m_20148_();
    }

    private static String blockPos(Entity entity) {
        return "[" + entity.m_20183_().m_123341_() + "," + entity.m_20183_().m_123342_() + ","
            + entity.m_20183_().m_123343_() + "]";
    }
}
