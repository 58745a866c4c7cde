// Stand-in for the game's registry, by its intermediary name: the entries registered, in order;
// not part of the mod.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_2378<T> {
    private final Map<class_5321<T>, T> entries = new LinkedHashMap<>();

    public void register(class_2960 id, T value) {
        // Reusing an id replaces the entry here; the game's registry throws.
        entries.put(new class_5321<>(id), value);
    }

    /** The (key, value) entries. */
    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        return Collections.unmodifiableMap(entries).entrySet();
    }
}
