package net.bravotec.shuruisutilities.ocarina;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.bravotec.shuruisutilities.combat.ClashRhythm;
import net.bravotec.shuruisutilities.compat.dmz.DmzParty;
import net.bravotec.shuruisutilities.compat.dmz.DmzRacial;
import net.bravotec.shuruisutilities.compat.dmz.DmzResourceDrain;
import net.bravotec.shuruisutilities.compat.dmz.MoveAnimation;
import net.bravotec.shuruisutilities.compat.sdu.SduOcarinaCompat;
import net.bravotec.shuruisutilities.content.ContentItems;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;

/**
 * Owns the Ocarina state machine: take out / put away, the cooldown, and the song effects. The
 * server allocates a seed when a performance begins, scores the reported hits against that seed's
 * maximum, then applies the song.
 */
public final class OcarinaService {

    private OcarinaService() {
    }

    private static final String OCARINA_ITEM = "ocarina_of_wind";

    /** What is actually in the hand while performing — put back when the song ends. */
    private static final Map<UUID, ItemStack> stowed = new HashMap<>();
    /** Cooldown deadline, in game ticks. */
    private static final Map<UUID, Long> readyAt = new HashMap<>();
    /** A song started and not yet scored; consumed by {@link #finishPerformance(ServerPlayer, int)}. */
    private record Performance(OcarinaSong song, long seed) {}
    private static final Map<UUID, Performance> playing = new HashMap<>();

    /**
     * The player has started playing a song. The server allocates the seed for the chart and
     * remembers the song until the performance is finished.
     */
    public static long beginPerformance(ServerPlayer player, OcarinaSong song) {
        long seed = player.m_217043_().m_188505_();
        playing.put(player.m_20148_(), new Performance(song, seed));
        return seed;
    }

    /** Finish a performance, scoring the notes the player actually hit. */
    public static void finishPerformance(ServerPlayer player, int rawScore) {
        Performance performance = playing.remove(player.m_20148_());
        if (performance == null) {
            // No performance was started; just put the instrument away.
            putAway(player);
            return;
        }

        // The client sends the hit count; the ratio to the song's maximum is what decides quality.
        int max = Math.max(1, ClashRhythm.maxScore(performance.seed()));
        double percent = Math.max(0.0, Math.min(100.0, rawScore * 100.0 / max));

        perform(player, performance.song(), percent);
    }

    // ---------------------------------------------------------------------
    //  Racial gating
    // ---------------------------------------------------------------------

    /** The SDU-owned song thresholds for the player's racial; null when there is no racial. */
    public static SduOcarinaCompat.Settings settingsFor(ServerPlayer player) {
        String racial = DmzRacial.idOf(player);
        return racial == null ? null : SduOcarinaCompat.settings(racial);
    }

    /** The songs this player can play right now (empty when nothing can be played). */
    public static List<OcarinaSong> unlocked(ServerPlayer player, SduOcarinaCompat.Settings settings) {
        List<OcarinaSong> songs = new ArrayList<>();
        if (settings == null) return songs;
        int level = OcarinaProgress.level(player);
        songs.add(OcarinaSong.MENDING); // Minor Healing is always known
        if (level >= settings.valourLevel()) songs.add(OcarinaSong.VALOUR);
        if (level >= settings.discordLevel()) songs.add(OcarinaSong.DISCORD);
        return songs;
    }

    /** Remaining cooldown in whole seconds (0 = ready). */
    public static int cooldownSeconds(ServerPlayer player) {
        Long ready = readyAt.get(player.m_20148_());
        if (ready == null || player.m_20194_() == null) return 0;
        long left = ready - player.m_20194_().m_129921_();
        return left <= 0 ? 0 : (int) Math.ceil(left / 20.0);
    }

    // ---------------------------------------------------------------------
    //  Instrument swap (server side)
    // ---------------------------------------------------------------------

    /**
     * Move the Ocarina into the main hand and "charge" the pose animation, so the instrument is in
     * the hand for the whole performance. The previous main-hand item is stowed until put away.
     */
    public static void takeOut(ServerPlayer player) {
        if (player == null || stowed.containsKey(player.m_20148_())) return;
        try {
            ItemStack ocarina = new ItemStack(ContentItems.byName(OCARINA_ITEM));
            stowed.put(player.m_20148_(), player.m_21120_(InteractionHand.MAIN_HAND).m_41777_());
            player.m_21008_(InteractionHand.MAIN_HAND, ocarina);
            // A charge animation (not "start") so the pose eases in as the song builds.
            MoveAnimation.charge(player, "ki.masenko");
        } catch (Throwable ignored) {
        }
    }

    /** Put the weapon back. Idempotent — safe to call from every exit path. */
    public static void putAway(ServerPlayer player) {
        if (player == null) return;
        ItemStack previous = stowed.remove(player.m_20148_());
        if (previous == null) return;
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, previous);
            MoveAnimation.stop(player);
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------
    //  The performance itself
    // ---------------------------------------------------------------------

    /**
     * Resolve a scored performance and apply its effect to allies or enemies according to
     * {@code song}.
     */
    public static void perform(ServerPlayer player, OcarinaSong song, double scorePercent) {
        // The song is over the moment it resolves — put the instrument away first, so every early
        // return below still returns the weapon to the hand.
        putAway(player);

        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        SduOcarinaCompat.Settings settings = settingsFor(player);
        if (settings == null) return;
        if (!unlocked(player, settings).contains(song)) return;
        // Still recovering from the last song — nothing is played.
        if (cooldownSeconds(player) > 0) return;

        if (player.m_20194_() != null) {
            readyAt.put(player.m_20148_(),
                    (long) player.m_20194_().m_129921_() + (long) Math.max(1.0, settings.cooldownSeconds() * 20.0));
        }

        // Below the minimum score the song fizzles — a bad performance helps nobody.
        if (scorePercent < settings.minScorePercent()) {
            player.m_5661_(Component.m_237113_("The song falls apart."), true);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12169_.m_203334_(), SoundSource.PLAYERS, 0.9f, 0.6f);
            // A fizzle still teaches a little — practice counts.
            OcarinaProgress.reward(player, scorePercent * 0.5);
            return;
        }

        // Levels past the song's own unlock level widen the effect.
        int levelBefore = OcarinaProgress.level(player);

        List<Player> allies = new ArrayList<>();
        List<Player> enemies = new ArrayList<>();
        split(player, level, settings.radius(), allies, enemies);

        switch (song) {
            case MENDING -> mend(level, allies, settings, scorePercent);
            case VALOUR -> lay(level, allies, settings.buffEffects(), settings.buffSeconds(),
                    settings.buffSecondsPerLevel(), settings.buffAmplifierPerLevel(),
                    levelBefore - settings.valourLevel(), scorePercent);
            case DISCORD -> lay(level, enemies, settings.debuffEffects(), settings.debuffSeconds(),
                    settings.debuffSecondsPerLevel(), settings.debuffAmplifierPerLevel(),
                    levelBefore - settings.discordLevel(), scorePercent);
        }

        // A song played is a song practised: award experience for it.
        int levelAfter = OcarinaProgress.reward(player, scorePercent);
        if (levelAfter > levelBefore) {
            player.m_5661_(Component.m_237113_("Your ocarina reaches level " + levelAfter + "."), false);
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12212_.m_203334_(), SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /** The party or guild is friendly (heal + buffs); everyone else in the circle is an enemy (debuffs). */
    private static void split(ServerPlayer player, ServerLevel level, double radius,
                              List<Player> allies, List<Player> enemies) {
        AABB box = player.m_20191_().m_82400_(radius);
        allies.add(player);
        for (Player other : level.m_6443_(Player.class, box,
                p -> p != player && p.m_6084_() && p.m_20270_(player) <= radius)) {
            if (isFriendly(player, other)) allies.add(other);
            else enemies.add(other);
        }
    }

    private static boolean isFriendly(ServerPlayer player, Player other) {
        if (DmzParty.sameParty(player, other)) return true;
        try {
            Guild mine = GuildManager.guildOf(player.m_20148_());
            Guild theirs = GuildManager.guildOf(other.m_20148_());
            return mine != null && mine == theirs;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void mend(ServerLevel level, List<Player> allies, SduOcarinaCompat.Settings settings, double scorePercent) {
        // Quality scales the mend: a sloppy tune heals less than a perfect one.
        double quality = scorePercent / 100.0;
        for (Player ally : allies) {
            float heal = (float) (ally.m_21233_() * settings.healPercent() / 100.0 * quality);
            if (heal > 0) ally.m_5634_(heal);
            DmzResourceDrain.restorePercent(ally, settings.healKiPercent() * quality, settings.healStaminaPercent() * quality);
            level.m_8767_(ParticleTypes.f_123750_, ally.m_20185_(), ally.m_20186_() + ally.m_20206_() * 0.6,
                    ally.m_20189_(), 6, 0.4, 0.5, 0.4, 0.0);
        }
    }

    private static void lay(ServerLevel level, List<Player> targets, List<String> effects, double baseSeconds,
                            double secondsPerLevel, double amplifierPerLevel, int levels,
                            double scorePercent) {
        if (targets.isEmpty() || effects.isEmpty()) return;
        int past = Math.max(0, levels);
        // An imperfect tune shortens the effect — nothing is free.
        double quality = scorePercent / 100.0;
        int seconds = (int) Math.max(1, (baseSeconds + secondsPerLevel * past) * quality);
        int bonus = (int) Math.floor(amplifierPerLevel * past);
        for (Player target : targets) {
            for (String spec : effects) {
                MobEffectInstance effect = parse(spec, seconds, bonus);
                if (effect != null) target.m_7292_(effect);
            }
            level.m_8767_(ParticleTypes.f_123758_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.8,
                    target.m_20189_(), 5, 0.4, 0.3, 0.4, 1.0);
        }
    }

    /** "mod:effect:amplifier" → instance; defensive (a config typo must not crash the server). */
    private static MobEffectInstance parse(String spec, int seconds, int amplifierBonus) {
        try {
            String[] parts = spec.split(":");
            if (parts.length < 2) return null;
            ResourceLocation id = new ResourceLocation(parts[0], parts[1]);
            MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(id);
            if (effect == null) return null;
            int amplifier = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
            return new MobEffectInstance(effect, seconds * 20, Math.max(0, amplifier + amplifierBonus),
                    false, true, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Forget transient state. */
    public static void clear() {
        stowed.clear();
        readyAt.clear();
        playing.clear();
    }
}
