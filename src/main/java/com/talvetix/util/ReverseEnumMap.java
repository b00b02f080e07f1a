package com.talvetix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the constant of an {@link EnumConverter} enum from the value it converts to.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            _map.put(constant.convert(), constant);
        }
    }

    public E get(V value) {
        return _map.get(value);
    }
}
