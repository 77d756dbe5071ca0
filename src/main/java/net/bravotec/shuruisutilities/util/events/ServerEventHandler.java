package net.bravotec.shuruisutilities.util.events;

import net.minecraftforge.common.MinecraftForge;

/**
 * Base of the SU handlers that listen with instance methods: building one puts it on the Forge
 * event bus, so whoever creates a manager need not register it.
 */
public abstract class ServerEventHandler {

    protected ServerEventHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }
}
