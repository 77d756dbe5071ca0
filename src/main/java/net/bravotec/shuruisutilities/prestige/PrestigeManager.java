package net.bravotec.shuruisutilities.prestige;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.commands.item.CommandKit;
import net.bravotec.shuruisutilities.commands.util.Kit;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.compat.dmz.ShadowDragonFormCompat;
import net.bravotec.shuruisutilities.corrupted.RaceUnlocks;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.tpboost.TpBoostState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.apache.commons.lang3.math.NumberUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Prestige state and what the client shows of it. A player's prestige level is kept in their
 * persistent data ({@value #LEVEL_KEY}), with the time they were first seen ({@value #FIRST_SEEN_KEY})
 * so a prestige floor raises only the players who had played before it was set.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class PrestigeManager {
    private PrestigeManager() {}

    static final String LEVEL_KEY = "su_prestige";
    static final String FIRST_SEEN_KEY = "su_prestige_first_seen";
    static final String REWARDED_KEY = "su.prestige.rewarded";

    public static int level(ServerPlayer player) {
        return player.getPersistentData().m_128451_(LEVEL_KEY);
    }

    /**
     * Raises the player to the prestige floor, resetting their character to scratch, when the floor
     * is above their level and they were seen before it was set.
     */
    public static void applyMinimum(ServerPlayer player) {
        PrestigeSettings settings = PrestigeSettings.get(player.m_20194_());
        int floor = settings.getMinimumPrestige();
        if (floor <= level(player) || firstSeen(player) > settings.getMinimumSetAt()) return;
        raise(player, floor);
    }

    /**
     * The player takes the next prestige level: their character starts again from scratch, so they
     * must have made one. False, with the reason told to the player, when they have none.
     */
    public static boolean prestige(ServerPlayer player) {
        StatsData stats = DmzBridge.stats(player);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) {
            ChatOutputHandler.chatError(player, "You have no character to prestige: make one first.");
            return false;
        }
        raise(player, level(player) + 1);
        ChatOutputHandler.chatConfirmation(player,
                "You are now prestige " + level(player) + ". Your character starts again from scratch.");
        return true;
    }

    /**
     * Sets the level and resets the character to scratch, gives the kit of each level reached that
     * the player was not yet rewarded for (su.prestige.rewarded keeps the highest), and shows the
     * name in the level's colour.
     */
    private static void raise(ServerPlayer player, int level) {
        player.getPersistentData().m_128405_(LEVEL_KEY, level);
        player.getPersistentData().m_128473_(StatsData.KEY);
        DmzBridge.resyncStats(player);
        if (APIRegistry.perms != null) {
            UserIdent ident = UserIdent.get(player);
            int rewarded = NumberUtils.toInt(APIRegistry.perms.getUserPermissionProperty(ident, REWARDED_KEY));
            Map<Integer, String> kits = PrestigeSettings.get(player.m_20194_()).getLevelKits();
            for (int l = rewarded + 1; l <= level; l++) {
                Kit kit = kits.containsKey(l) ? CommandKit.kits.get(kits.get(l)) : null;
                if (kit == null) continue;
                for (ItemStack s : kit.stacks()) {
                    if (!player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
                }
                ChatOutputHandler.chatConfirmation(player, "You received the %s kit for prestige %d.", kit.getName(), l);
            }
            if (level > rewarded) APIRegistry.perms.setPlayerPermissionProperty(ident, REWARDED_KEY, String.valueOf(level));
        }
        player.refreshDisplayName();
    }

    /** The name colour of the player's prestige: that of the highest level up to theirs that sets one; null for none. */
    public static ChatFormatting colour(ServerPlayer player) {
        Map.Entry<Integer, String> set = new TreeMap<>(PrestigeSettings.get(player.m_20194_()).getLevelColours())
                .floorEntry(level(player));
        return set == null ? null : parseColour(set.getValue());
    }

    /** Shows the player's name in their prestige colour. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ChatFormatting colour = colour(player);
        if (colour != null) event.setDisplayname(event.getDisplayname().m_6881_().m_130940_(colour));
    }

    /** Back to prestige 0. */
    public static void resetPrestige(ServerPlayer player) {
        player.getPersistentData().m_128473_(LEVEL_KEY);
        player.refreshDisplayName();
    }

    /** A colour by name ({@code gold}) or code ({@code 6}); null for anything else, formats included. */
    public static ChatFormatting parseColour(String text) {
        if (text == null || text.isBlank()) return null;
        String t = text.trim().toLowerCase(java.util.Locale.ROOT);
        ChatFormatting f = t.length() == 1 ? ChatFormatting.m_126745_(t.charAt(0)) : ChatFormatting.getByName(t);
        return f != null && f.m_126664_() ? f : null;
    }

    /** When the player was first seen; one who already had a character before this was recorded counts as always there. */
    private static long firstSeen(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(FIRST_SEEN_KEY)) {
            StatsData stats = DmzBridge.stats(player);
            boolean played = stats != null && stats.getStatus().isHasCreatedCharacter();
            player.getPersistentData().m_128356_(FIRST_SEEN_KEY, played ? 0L : System.currentTimeMillis());
        }
        return player.getPersistentData().m_128454_(FIRST_SEEN_KEY);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Stamped at every login, so a floor set later knows this player had already played.
        firstSeen(player);
        applyMinimum(player);
        // Races granted while the player was away reach the character screen now, and the
        // omega_shenron unlock brings its form skill, which /raceunlock gives only to one online.
        sendRaceLock(player);
        if (RaceUnlocks.has(UserIdent.get(player), "omega_shenron")) {
            ShadowDragonFormCompat.applyFormSkill(player, "omega_shenron");
        }
    }

    /** Server to client: the TP-gain multiplier the player's HUD shows. */
    public record PacketTpMult(double multiplier) {
        /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
        public static void register() {
            NetworkUtils.toClient(PacketTpMult.class, PacketTpMult::encode, PacketTpMult::decode);
        }

        static void encode(PacketTpMult msg, FriendlyByteBuf buf) { buf.writeDouble(msg.multiplier); }

        static PacketTpMult decode(FriendlyByteBuf buf) { return new PacketTpMult(buf.readDouble()); }
    }

    /** Sends every online player the multiplier their TP gains get now: the global boost times their shrine buffs. */
    public static void sendTpMultToAll(MinecraftServer server) {
        if (server == null) return;
        boolean boost = PoposLimits.moduleActive("TpBoost");
        double global = boost && TpBoostState.isGlobalActive() ? 1.0 + TpBoostState.globalPercent() / 100.0 : 1.0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            double mult = global * (boost ? TpBoostState.personalFactor(p) : 1.0);
            NetworkUtils.sendTo(new PacketTpMult(mult), p);
        }
    }

    /** Server to client: the special races and forms the player has unlocked, for the character screen. */
    public record PacketRaceLock(java.util.List<String> unlocked) {
        /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
        public static void register() {
            NetworkUtils.toClient(PacketRaceLock.class, PacketRaceLock::encode, PacketRaceLock::decode);
        }

        static void encode(PacketRaceLock msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.unlocked.size());
            for (String key : msg.unlocked) buf.writeUtf(key);
        }

        static PacketRaceLock decode(FriendlyByteBuf buf) {
            java.util.List<String> keys = new java.util.ArrayList<>();
            for (int i = buf.readInt(); i > 0; i--) keys.add(buf.readUtf());
            return new PacketRaceLock(keys);
        }
    }

    /** Sends the player which race unlock keys they hold. */
    public static void sendRaceLock(ServerPlayer player) {
        net.bravotec.shuruisutilities.api.UserIdent ident = net.bravotec.shuruisutilities.api.UserIdent.get(player);
        java.util.List<String> unlocked = new java.util.ArrayList<>();
        java.util.List<String> keys = new java.util.ArrayList<>(java.util.List.of("shadow_dragon", "omega_shenron", "shadow_dragon_form"));
        keys.addAll(net.bravotec.shuruisutilities.subrace.SubRaces.allSubRaceIds());
        for (String key : keys) {
            if (net.bravotec.shuruisutilities.corrupted.RaceUnlocks.has(ident, key)) unlocked.add(key);
        }
        NetworkUtils.sendTo(new PacketRaceLock(unlocked), player);
    }
}
