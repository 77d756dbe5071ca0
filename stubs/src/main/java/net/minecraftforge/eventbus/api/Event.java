// Stand-in for Forge's event base class: cancellation, and the result some events ask for.
package net.minecraftforge.eventbus.api;

/**
 * Base of every event posted on an {@link IEventBus}. An event is cancelable when its class (or a
 * super class) carries {@link Cancelable}; the bus stops delivering a cancelled event. A
 * {@link Result} answers a question some events ask instead.
 */
public class Event {

    /** The answer of an event that asks a question instead of being cancelled. */
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Cancelling an event that cannot be cancelled is a programming error, as on the real bus. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel an uncancelable event: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
