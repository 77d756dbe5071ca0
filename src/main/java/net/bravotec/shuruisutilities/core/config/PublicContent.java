package net.bravotec.shuruisutilities.core.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Whether a module's commands may be registered on this server, decided from the key state
 * alone. The full, verified key entitles every module; Popo's Key in limited mode entitles the
 * approved set; with no key nothing is entitled. Any failure while asking counts as not entitled.
 */
public final class PublicContent {

    private PublicContent() {}

    /** Modules already named in the log, so each refusal is explained once per run. */
    private static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();

    public static boolean moduleEntitled(String suModuleName) {
        boolean entitled;
        try {
            entitled = KeyGate.unlocked()
                    || (PoposLimits.limitedMode() && PoposLimits.POPOS_APPROVED_MODULES.contains(suModuleName));
        } catch (Throwable t) {
            entitled = false;
        }
        if (!entitled && REFUSED.add(suModuleName)) {
            LoggingHandler.sulog.warn("[key] {}: not entitled without a verified server key, so its commands are not registered.",
                    suModuleName);
        }
        return entitled;
    }
}
