// Stand-in for Forge's event bus interface.
package net.minecraftforge.eventbus.api;

/** A bus that delivers posted events to the {@link SubscribeEvent} methods registered on it. */
public interface IEventBus {

    /** Registers the static listeners of a {@link Class}, or the instance listeners of any other object. */
    void register(Object target);

    /** Removes every listener that {@link #register} added for the same target. */
    void unregister(Object target);

    /** Delivers the event to its listeners; true when a listener cancelled it. */
    boolean post(Event event);
}
