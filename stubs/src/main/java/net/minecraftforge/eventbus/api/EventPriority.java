// Stand-in for Forge's listener priorities.
package net.minecraftforge.eventbus.api;

/** Listener order on the bus: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
