package de.quarovo.datastructures.maps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A map kept in two parallel lists, looked up by a linear search: small for the few entries it
 * holds.
 */
public class CompactMap<K, V> {

	private final List<K> keys = new ArrayList<>();
	private final List<V> values = new ArrayList<>();

	public V get(Object key) {
		// indexOf compares with equals and also finds a null key; every lookup is linear in the
		// entry count.
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public V put(K key, V value) {
		// An existing key keeps its position; only its value is replaced, and the old value is
		// returned.
		int i = keys.indexOf(key);
		if (i >= 0)
			return values.set(i, value);
		keys.add(key);
		values.add(value);
		return null;
	}

	public V remove(Object key) {
		int i = keys.indexOf(key);
		if (i < 0)
			return null;
		// Both lists lose the same index, which keeps keys and values aligned.
		keys.remove(i);
		return values.remove(i);
	}

	public boolean containsKey(Object key) {
		return keys.contains(key);
	}

	/**
	 * A copy, so entries can be removed while it is iterated.
	 */
	public Set<K> keySet() {
		return new LinkedHashSet<>(keys);
	}
}
