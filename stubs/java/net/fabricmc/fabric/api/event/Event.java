// Stand-in for Fabric API's Event: the listeners registered on it, which the stand-in launcher
// calls when the event fires; not part of the mod.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * Fabric API's Event exposes no listener list, only invoker().
     */
    public List<T> listeners() {
        return Collections.unmodifiableList(listeners);
    }
}
