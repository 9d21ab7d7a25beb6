package d1.dxtools.configtool.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus keyed by the ids in Constant. fire calls every listener of the id in the caller's
 * thread; listeners that touch the UI move that work to the FX thread themselves.
 */
public class EventService {

    private static volatile EventService instance = null;

    /**
     * Listeners may register while an event is being fired from another thread, so the lists are
     * copy-on-write.
     */
    private final Map<Integer, List<ICallbackObject>> listeners = new ConcurrentHashMap<>();

    private EventService() {
    }

    public static EventService getInstance() {
        if (instance == null) {
            synchronized (EventService.class) {
                if (instance == null) {
                    instance = new EventService();
                }
            }
        }
        return instance;
    }

    public void on(Integer event, ICallbackObject callback) {
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public void on(Integer[] events, ICallbackObject callback) {
        for (Integer event : events) {
            on(event, callback);
        }
    }

    /**
     * Listeners are called in the order they registered.
     */
    public void fire(Integer event, Object obj) {
        for (ICallbackObject callback : listeners.getOrDefault(event, List.of())) {
            callback.invoke(event, obj);
        }
    }
}
