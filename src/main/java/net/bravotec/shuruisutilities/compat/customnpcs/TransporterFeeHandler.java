package net.bravotec.shuruisutilities.compat.customnpcs;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The CustomNPCs transporter bridge: with CustomNPCs installed and the "CustomNpcsEconomy" feature
 * on, transporter fees are meant to be charged in Zeni. CustomNPCs is not on this server's class
 * path (no registry serves it), so the bridge has nothing to attach to and says so once.
 */
public final class TransporterFeeHandler {

    private TransporterFeeHandler() {}

    public static void init() {
        LoggingHandler.sulog.warn("[Economy] CustomNPCs is reported but its API is not on the class path; transporter fees stay free.");
    }
}
