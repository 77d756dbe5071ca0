/*
 * Converts world time values into hours and days using 24000 per day and 1000 per hour.
 */
package net.bravotec.shuruisutilities.commands.util;

import net.minecraft.world.level.Level;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;

/**
 * Server-side world-time helpers used by the command handlers.
 */
public class CommandsEventHandler extends ServerEventHandler {

    public static int getWorldHour(Level world) {
        long worldTime = world.m_46468_() % 24000;
        return (int)(worldTime / 1000);
    }

    public static int getWorldDays(Level world) {
        return (int)(world.m_46468_() / 24000);
    }

    public static void makeWorldTimeHours(Level world, int time) {
        // Always moves into the following day, e.g. time 30500 and hour 6 gives (1+1)*24000+6000 =
        // 54000.
        world.m_46942_((getWorldDays(world) + 1) * 24000 + (time * 1000));
    }

}
