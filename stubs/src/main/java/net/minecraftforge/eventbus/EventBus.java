// Stand-in for Forge's event bus: dispatch of @SubscribeEvent methods by event type and priority.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain event bus. A listener receives every posted event whose class is its parameter type or a
 * subclass of it; listeners run by priority, then in registration order, and a cancelled event
 * reaches no further listener.
 */
public class EventBus implements IEventBus {

    private record Listener(Object owner, Object instance, Method method, Class<?> eventType, int priority, long order) {}

    private final Map<Object, List<Listener>> byOwner = new IdentityHashMap<>();
    /** Sorted by priority then registration order; replaced whole so a post never sees a half-made list. */
    private volatile List<Listener> listeners = List.of();
    private long nextOrder;

    @Override
    public synchronized void register(Object target) {
        // A second registration of the same class or object adds nothing, so no listener runs twice.
        if (byOwner.containsKey(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
                if (ann == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                }
                m.setAccessible(true);
                found.add(new Listener(target, isClass ? null : target, m, m.getParameterTypes()[0],
                        ann.priority().ordinal(), nextOrder++));
            }
        }
        byOwner.put(target, found);
        List<Listener> all = new ArrayList<>(listeners);
        all.addAll(found);
        all.sort(Comparator.comparingInt(Listener::priority).thenComparingLong(Listener::order));
        listeners = List.copyOf(all);
    }

    @Override
    public synchronized void unregister(Object target) {
        List<Listener> gone = byOwner.remove(target);
        if (gone == null) return;
        List<Listener> all = new ArrayList<>(listeners);
        all.removeIf(l -> l.owner() == target);
        listeners = List.copyOf(all);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.eventType().isInstance(event)) continue;
            try {
                l.method().invoke(l.instance(), event);
            } catch (InvocationTargetException e) {
                // The listener's own failure goes to the poster unchanged, as a thrown exception would.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (event.isCanceled()) return true;
        }
        return event.isCanceled();
    }
}
