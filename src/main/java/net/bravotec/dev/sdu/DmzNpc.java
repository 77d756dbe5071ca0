package net.bravotec.dev.sdu;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

/** The SDU half of the suite; its logger names the half in the server log. */
public final class DmzNpc {

    public static final Logger LOGGER = LogUtils.getLogger();

    private DmzNpc() {
    }
}
