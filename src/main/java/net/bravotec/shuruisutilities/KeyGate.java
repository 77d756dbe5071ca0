package net.bravotec.shuruisutilities;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.ModList;
import net.bravotec.dev.sdu.keys.KineticStatement;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The suite's licence gate: what a server key allows this server to run.
 *
 * <p>Two keys exist, each a mod of its own: Bravotec's Key (the full key) and Popo's Key (the
 * limited key, see PoposLimits). Having the full key installed is not enough to unlock: the
 * KineticKey statement must also verify. Every answer fails closed; no setting, file or flag of
 * this suite opens the gate.
 */
public final class KeyGate {

    private KeyGate() {}

    /** Mod id of Bravotec's Key, the full key. */
    private static final String FULL_KEY_MODID = "shuruiskey";
    /** Mod id of Popo's Key, the limited key. */
    private static final String POPO_KEY_MODID = "poposkey";

    private static final AtomicBoolean STATUS_LOGGED = new AtomicBoolean(false);

    /** Whether the full key is installed. */
    public static boolean present() {
        return loaded(FULL_KEY_MODID);
    }

    /** Whether Popo's Key is installed. */
    public static boolean poposKeyPresent() {
        return loaded(POPO_KEY_MODID);
    }

    /** The activation gate: the full key installed and its signed statement verified. */
    public static boolean unlocked() {
        return present() && KineticStatement.unlocked();
    }

    /** Logs the key state the first time it is called in a run, and never again. */
    public static void logStatusOnce() {
        if (!STATUS_LOGGED.compareAndSet(false, true)) return;
        if (unlocked()) {
            LoggingHandler.sulog.info("[key] Bravotec's Key is installed and verified: the full suite is unlocked.");
        } else if (present()) {
            LoggingHandler.sulog.warn("[key] Bravotec's Key is installed but its statement did not verify: locked. Key-gated content stays off.");
        } else if (poposKeyPresent()) {
            LoggingHandler.sulog.warn("[key] Popo's Key is installed without Bravotec's Key: limited mode. Key-gated content stays off.");
        } else {
            LoggingHandler.sulog.warn("[key] No server key is installed: locked. Key-gated content (economy, staff, auction, trade and the entitled modules' commands) stays off.");
        }
    }

    private static boolean loaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable t) {
            // No mod list to ask means no key can be shown to be there.
            return false;
        }
    }
}
