package net.bravotec.shuruisutilities.util.output.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SU half's one logger. Every SU class logs through {@link #sulog}, so the server log shows
 * the suite's lines under one name whatever class wrote them.
 */
public final class LoggingHandler {

    private LoggingHandler() {}

    public static final Logger sulog = LoggerFactory.getLogger("ShuruisUtilities");
}
