package net.bravotec.shuruisutilities.compat.customnpcs;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The CustomNPCs trader bridge: with CustomNPCs installed and the "CustomNpcsEconomy" feature on,
 * trader prices are meant to be paid in Zeni. CustomNPCs is not on this server's class path (no
 * registry serves it), so the bridge has nothing to attach to and says so once.
 */
public final class ZeniShopHandler {

    private ZeniShopHandler() {}

    public static void init() {
        LoggingHandler.sulog.warn("[Economy] CustomNPCs is reported but its API is not on the class path; trader prices stay in items.");
    }
}
