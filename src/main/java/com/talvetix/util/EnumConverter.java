package com.talvetix.util;

/**
 * An enum whose constants stand for values of type V, read back through {@link ReverseEnumMap}.
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, V>, V> {
    V convert();
}
