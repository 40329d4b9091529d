/*
 * Static helpers for raw, untyped collections: copying a set, filtering and mapping a collection
 * into a new list through the Predicate and Mapper callbacks, building a map from argument pairs,
 * bulk removal and fetching the last element. Each helper builds and returns a fresh collection,
 * except removeAll, which changes the list it is given. A null source collection gives an empty
 * result rather than an exception in copySet, filter and map.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class CollectionUtils {

	public interface Predicate {
		boolean apply(Object o);
	}
	
	public interface Mapper {
		Object apply(Object o);
	}
	
	// *** Static ***
	
	public static HashSet copySet(HashSet hashSet) {
		// A null set yields a new empty set, so callers can always add to the result.
		if (hashSet == null) {
			return new HashSet();
		}
		return new HashSet(hashSet);
	}
	
	public static Collection filter(Collection collection, Predicate predicate) {
		List ret = new ArrayList();
		if (collection != null) {
			Iterator iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if (predicate.apply(object)) {
					ret.add(object);
				}
			}
		}
		return ret;
	}

	public static HashMap mapFromPairs(Object ... params) {
		HashMap ret = new HashMap();
		// Arguments are read two at a time; an odd trailing argument has no partner and is dropped
		// by the break below.
		for (int i = 0; i < params.length; i += 2) {
			if (i + 1 >= params.length) {
				break;
			}
			// Each pair is ordered value first, then key: mapFromPairs("v", "k") gives {k=v}. If a
			// key repeats, the later pair overwrites the earlier one.
			Object key = params[i + 1];
			Object value = params[i];
			ret.put(key, value);
		}
		return ret;
	}

	public static void removeAll(List list, List removeList) {
		if (removeList != null) {
			Iterator iterator = removeList.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				// List.remove(Object) removes only the first equal element, so a value listed once
				// in removeList removes one copy from list.
				list.remove(object);
			}
		}
	}

	public static Object last(List genericValues) {
		// An empty list gives index -1, and get throws IndexOutOfBoundsException.
		return genericValues.get(genericValues.size()-1);
	}

	public static Collection map(Collection collection, Mapper mapper) {
		List ret = new ArrayList();
		if (collection != null) {
			Iterator iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				ret.add(mapper.apply(object));
			}
		}
		return ret;
	}
}
