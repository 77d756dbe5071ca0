package net.bravotec.shuruisutilities.util.questioner;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Yes/no questions put to a player in chat. The player answers by typing "yes" or "no"; the
 * answer is not shown as chat. A question left unanswered for {@link #TIMEOUT_MILLIS}, or whose
 * player leaves, is answered with null.
 */
@Mod.EventBusSubscriber(modid = ShuruisUtilities.MODID)
public final class Questioner {

    private Questioner() {}

    private static final long TIMEOUT_MILLIS = 60_000L;

    private record Question(Consumer<Boolean> answer, long deadline) {}

    private static final Map<UUID, Question> PENDING = new ConcurrentHashMap<>();

    /**
     * Asks the player a question. A player can have one question open at a time; asking another
     * while one is open throws, and the open one stands.
     */
    public static void addChecked(ServerPlayer target, String question, Consumer<Boolean> answer) {
        Question q = new Question(answer, System.currentTimeMillis() + TIMEOUT_MILLIS);
        if (PENDING.putIfAbsent(target.m_20148_(), q) != null) {
            throw new IllegalStateException(target.m_36316_().getName() + " already has a question to answer");
        }
        ChatOutputHandler.chatNotification(target, question);
        ChatOutputHandler.chatNotification(target, "Type yes or no in chat within %d seconds.", TIMEOUT_MILLIS / 1000);
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String text = event.getRawText().trim().toLowerCase(Locale.ROOT);
        Boolean reply = switch (text) {
            case "yes", "y" -> Boolean.TRUE;
            case "no", "n" -> Boolean.FALSE;
            default -> null;
        };
        if (reply == null) return;
        Question q = PENDING.remove(player.m_20148_());
        if (q == null) return;
        event.setCanceled(true);
        ChatOutputHandler.chatConfirmation(player, reply ? "You accepted." : "You declined.");
        q.answer().accept(reply);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<UUID, Question>> it = PENDING.entrySet().iterator(); it.hasNext(); ) {
            Question q = it.next().getValue();
            if (q.deadline() > now) continue;
            it.remove();
            q.answer().accept(null);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Question q = PENDING.remove(event.getEntity().m_20148_());
        if (q != null) q.answer().accept(null);
    }
}
