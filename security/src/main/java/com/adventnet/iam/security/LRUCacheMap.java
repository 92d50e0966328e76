package com.adventnet.iam.security;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * A thread-safe map that drops its least recently used entry once it holds more than maxEntries,
 * and drops entries left unused for longer than the idle time.
 */
public class LRUCacheMap<K, V>
{
	private final long idleTimeInMillis;
	private final LinkedHashMap<K, TimedValue<V>> map;
	
	public LRUCacheMap(final int maxEntries, int initialCapacity, long idleTime, TimeUnit unit)
	{
		this.idleTimeInMillis = unit.toMillis(idleTime);
		// Access order: the eldest entry is the least recently used one.
		this.map = new LinkedHashMap<K, TimedValue<V>>(initialCapacity, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, TimedValue<V>> eldest)
			{
				return size() > maxEntries;
			}
		};
	}
	
	/**
	 * Replaces the key's value with the one the function returns for it (null when absent), as one
	 * step under the map's lock, and returns it.
	 */
	public synchronized V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction)
	{
		long now = System.currentTimeMillis();
		// Entries run from the least recently used on, so the idle ones come first.
		Iterator<TimedValue<V>> iterator = map.values().iterator();
		while(iterator.hasNext() && now - iterator.next().accessTime() > idleTimeInMillis)
		{
			iterator.remove();
		}
		TimedValue<V> current = map.get(key);
		V value = remappingFunction.apply(key, current == null ? null : current.value());
		map.put(key, new TimedValue<V>(value, now));
		return value;
	}
	
	private record TimedValue<V>(V value, long accessTime)
	{
	}
}
