package net.bravotec.shuruisutilities.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Melee clashes: two fighters locked blade to blade play the same rhythm chart (a
 * {@link ClashRhythm} seed sent to both clients) and send back the notes they hit; the higher
 * score wins. A clash ends when both scores are in or after {@link #DURATION_TICKS}; a fighter is
 * free to clash again {@link #COOLDOWN_TICKS} after it ends.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class MeleeClashService {

    static final int DURATION_TICKS = 200;
    static final int COOLDOWN_TICKS = 100;

    private static final class Clash {
        final UUID a, b;
        final long seed;
        final long endTick;
        Integer scoreA, scoreB;

        Clash(UUID a, UUID b, long seed, long endTick) {
            this.a = a;
            this.b = b;
            this.seed = seed;
            this.endTick = endTick;
        }
    }

    private static final Map<UUID, Clash> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();

    /** Puts the clash messages on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketMeleeClash.class, PacketMeleeClash::encode, PacketMeleeClash::decode);
        NetworkUtils.toServer(PacketMeleeClashScore.class, PacketMeleeClashScore::encode, PacketMeleeClashScore::decode,
                (msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    ctx.get().enqueueWork(() -> submitScore(sender, msg.score()));
                    ctx.get().setPacketHandled(true);
                });
    }

    private MeleeClashService() {}

    /** Starts a clash between two fighters (one fighter alone practises); false if either is busy or cooling down. */
    public static boolean forceClash(ServerPlayer a, ServerPlayer b) {
        long now = a.m_20194_().m_129921_();
        if (busy(a.m_20148_(), now) || busy(b.m_20148_(), now)) return false;
        Clash clash = new Clash(a.m_20148_(), b.m_20148_(), a.m_217043_().m_188505_(), now + DURATION_TICKS);
        ACTIVE.put(clash.a, clash);
        ACTIVE.put(clash.b, clash);
        NetworkUtils.sendTo(new PacketMeleeClash(clash.seed, b.m_36316_().getName(), DURATION_TICKS), a);
        if (b != a) NetworkUtils.sendTo(new PacketMeleeClash(clash.seed, a.m_36316_().getName(), DURATION_TICKS), b);
        return true;
    }

    private static boolean busy(UUID id, long now) {
        return ACTIVE.containsKey(id) || READY_AT.getOrDefault(id, 0L) > now;
    }

    /** A fighter's client reports the notes it hit; more than the chart holds counts as the chart's full score. */
    static void submitScore(ServerPlayer player, int hits) {
        Clash clash = ACTIVE.get(player.m_20148_());
        if (clash == null) return;
        int score = Math.max(0, Math.min(hits, ClashRhythm.maxScore(clash.seed)));
        if (player.m_20148_().equals(clash.a)) clash.scoreA = score;
        if (player.m_20148_().equals(clash.b)) clash.scoreB = score;
        if (clash.scoreA != null && clash.scoreB != null) finish(player.m_20194_(), clash);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (Clash clash : ACTIVE.values().stream().distinct().toList()) {
            if (server.m_129921_() >= clash.endTick) finish(server, clash);
        }
    }

    /** Ends a clash; a side that sent no score has hit nothing. */
    private static void finish(MinecraftServer server, Clash clash) {
        ACTIVE.remove(clash.a);
        ACTIVE.remove(clash.b);
        long readyAt = server.m_129921_() + COOLDOWN_TICKS;
        READY_AT.put(clash.a, readyAt);
        READY_AT.put(clash.b, readyAt);
        int sa = clash.scoreA == null ? 0 : clash.scoreA;
        int sb = clash.scoreB == null ? 0 : clash.scoreB;
        ServerPlayer pa = server.m_6846_().m_11259_(clash.a);
        ServerPlayer pb = server.m_6846_().m_11259_(clash.b);
        if (clash.a.equals(clash.b)) {
            if (pa != null) ChatOutputHandler.chatNotification(pa, "Clash practice over: %d of %d notes.", sa, ClashRhythm.maxScore(clash.seed));
            return;
        }
        if (pa != null) ChatOutputHandler.chatNotification(pa, result(sa, sb));
        if (pb != null) ChatOutputHandler.chatNotification(pb, result(sb, sa));
    }

    private static String result(int mine, int theirs) {
        String outcome = mine > theirs ? "You won the clash" : mine < theirs ? "You lost the clash" : "The clash is a draw";
        return outcome + " (" + mine + " to " + theirs + ").";
    }

    /** Server to client: start the clash chart of this seed against the named opponent. */
    public record PacketMeleeClash(long seed, String opponent, int durationTicks) {
        static void encode(PacketMeleeClash msg, FriendlyByteBuf buf) {
            buf.writeLong(msg.seed);
            buf.writeUtf(msg.opponent);
            buf.writeInt(msg.durationTicks);
        }

        static PacketMeleeClash decode(FriendlyByteBuf buf) {
            return new PacketMeleeClash(buf.readLong(), buf.readUtf(), buf.readInt());
        }
    }

    /** Client to server: the notes the fighter hit. */
    public record PacketMeleeClashScore(int score) {
        static void encode(PacketMeleeClashScore msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.score);
        }

        static PacketMeleeClashScore decode(FriendlyByteBuf buf) {
            return new PacketMeleeClashScore(buf.readInt());
        }
    }
}
