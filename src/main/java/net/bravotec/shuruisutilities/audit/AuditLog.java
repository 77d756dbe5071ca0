package net.bravotec.shuruisutilities.audit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;
import org.slf4j.helpers.MessageFormatter;

/**
 * The staff audit trail: destructive admin actions and cross-server commands, one timestamped
 * line each in {@code <SU dir>/audit.log}, and in the server log.
 */
public final class AuditLog {

    private AuditLog() {}

    /** Writes one line; the message takes {@code {}} placeholders like the server log. */
    public static synchronized void log(String fmt, Object... args) {
        String text = MessageFormatter.arrayFormat(fmt, args).getMessage();
        LoggingHandler.sulog.info("[audit] {}", text);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + System.lineSeparator();
        try {
            File file = new File(ShuruisUtilities.getSUDirectory(), "audit.log");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LoggingHandler.sulog.warn("[audit] Could not write the audit log: {}", e.toString());
        }
    }

    /** A player as the log names them: name and UUID. */
    public static String name(ServerPlayer player) {
        return player == null ? "?" : player.m_36316_().getName() + " (" + player.m_20148_() + ")";
    }

    /** A player's dimension and block position. */
    public static String where(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_() + " " + player.m_20183_().m_123341_() + ","
                + player.m_20183_().m_123342_() + "," + player.m_20183_().m_123343_();
    }

    /** A stack as count and item id. */
    public static String describe(ItemStack stack) {
        return stack.m_41613_() + "x " + ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }
}
