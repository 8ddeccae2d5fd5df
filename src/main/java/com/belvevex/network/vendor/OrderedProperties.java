package com.belvevex.network.vendor;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose keySet follows the order the keys were loaded or put in, so a table read
 * from a file lists its rows in file order.
 */
public class OrderedProperties extends Properties {
    private final Set<Object> orderedKeys = new LinkedHashSet<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public Set<Object> keySet() {
        return orderedKeys;
    }
}
