// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/** Synchronous bus: listeners run in registration order; a cancelled event stops reaching later listeners. */
public class EventBus implements IEventBus {
    /** type == null: a 1-arg addListener whose event type is erased; it is tried and its fit remembered per event class. */
    private record Listener(Class<?> type, Consumer<Object> call, Map<Class<?>, Boolean> fits) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus() {}

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        Method[] methods = type.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            method.setAccessible(true);
            Object instance = statics ? null : target;
            listeners.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, instance, event), null));
        }
    }

    private static void invoke(Method method, Object instance, Object event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The event type is not found when the listener is added: post calls the consumer and
        // takes a ClassCastException naming the posted class as a mismatch, remembered per class,
        // whereas NeoForge resolves the type from the lambda at registration.
        listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener, new ConcurrentHashMap<>()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, (Consumer<Object>) (Consumer<?>) listener, null));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (event instanceof ICancellableEvent c && c.isCanceled()) break;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.call().accept(event);
                continue;
            }
            Boolean fits = listener.fits().get(event.getClass());
            if (Boolean.FALSE.equals(fits)) continue;
            try {
                listener.call().accept(event);
                listener.fits().put(event.getClass(), true);
            } catch (ClassCastException e) {
                // The erased consumer casts its argument first; that cast failing names the posted class.
                String message = e.getMessage();
                if (fits != null || message == null || !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) throw e;
                listener.fits().put(event.getClass(), false);
            }
        }
        return event;
    }
}
