/*
 * Routes named events to listeners keyed by an event name and an optional target object, held
 * weakly so a subscription does not keep its target alive. Subscribing, unsubscribing and
 * publishing all go through getEntry, which finds or creates the ListenerSet for a (name, target)
 * pair and now and then prunes pairs whose target was collected. A publish with both a name and a
 * target reaches three sets: the exact pair, the name with no target, and the target with no name.
 * The subscribe and observer overloads all funnel into subscribe and unsubscribe.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventBus {

    private static EventBus instance = new EventBus();
    /**
     * A null event or a null target in a key acts as a wildcard bucket during dispatch.
     */
    private HashMap<CacheKey, ListenerSet> entries;

    public EventBus () {
        entries = new HashMap<CacheKey, EventBus.ListenerSet>();
    }

    public static EventBus getInstance () {
        return instance;
    }

    /**
     * Always returns a set, creating and storing an empty one on a miss, so even unsubscribing
     * from or publishing to an unused pair adds an entry. The method already holds this bus's
     * lock, so the inner synchronized block re-enters the same lock.
     */
    private synchronized ListenerSet getEntry (String key, Object target) {
        CacheKey cacheKey = new CacheKey(key, target);
        ListenerSet entry = entries.get(cacheKey);
        if (entry == null) {
            entry = new ListenerSet();
            synchronized (this) {
                entries.put(cacheKey, entry);
                counter++;

                // Only new entries are counted; since counter starts at 1, the scan runs after the
                // 9th, 19th, 29th creation and so on.
                if (counter % 10 == 0) {
                    // Drop entries whose target has been garbage collected
                    for (CacheKey ck : new ArrayList<CacheKey>(entries.keySet())) {
                        boolean remove = false;
                        // Keys with a null ref are no-target buckets and are kept; only keys whose
                        // target was collected are removed, and iterating over a copied key set
                        // keeps removal from disturbing the loop.
                        if (ck.ref != null && ck.ref.get() == null) {
                            remove = true;
                        }
                        if (remove) {
                            entries.remove(ck);
                        }
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Creation count that sets getEntry's pruning cadence; changed only while the bus lock is
     * held.
     */
    int counter = 1;

    /**
     * For example publish("saved", doc) reaches subscribers of ("saved", doc), ("saved", null) and
     * (null, doc); a listener in several of these sets gets the event once per set, and a null
     * event or target reaches only the single matching key.
     */
    private void dispatch (String event, Object target, Event newsItem) {
        ListenerSet entry = getEntry(event, target);
        entry.onEvent(newsItem);

        if (event != null && target != null) {
            entry = getEntry(event, null);
            entry.onEvent(newsItem);

            entry = getEntry(null, target);
            entry.onEvent(newsItem);
        }
    }

    /**
     * The name argument is accepted but not used, here and in the matching addObserver overload.
     */
    public void subscribe (String event, Object target, Object name, Listener listener) {
        subscribe(listener, event, target);
    }

    public void subscribe (Listener listener, String event, Object target) {
        ListenerSet entry = getEntry(event, target);
        entry.addListener(listener);
    }

    public void addObserver (String event, Object target, Object name, Listener listener) {
        subscribe(listener, event, target);
    }

    public void addObserver (Listener listener, String event, Object target) {
        subscribe(listener, event, target);
    }

    public void removeObserver (Listener listener, String event, Object target) {
        unsubscribe(listener, event, target);
    }

    public void removeObserver (Listener listener) {
        unsubscribeAll(listener);
    }

    public void postNotification (String event, Object target) {
        publish(event, target);
    }

    public void publishWithInfo (String event, Object target, Object info) {
        publish(event, target, info);
    }

    public void publish (String event, Object target) {
        dispatch(event, target, new Event(event, target, null));
    }

    public void publish (String event, Object target, Object json) {
        dispatch(event, target, new Event(event, target, json));
    }

    /**
     * Removes the listener from every bucket; buckets left empty stay in the map.
     */
    public synchronized void unsubscribeAll (Listener listener) {
        if (entries == null || listener == null) {
            return;
        }

        for (ListenerSet set : entries.values()) {
            set.removeListener(listener);
        }
    }

    public void unsubscribe (Listener listener, String event, Object target) {
        if (listener == null) {
            return;
        }
        ListenerSet entry = getEntry(event, target);
        entry.removeListener(listener);
    }

    /**
     * Equality compares the event name by value and the target by identity of the referent, so
     * keys built from equal but distinct objects do not match.
     */
    private static class CacheKey  {
        String key;
        WeakReference ref;

        boolean hashed = false;
        int hash;

        public CacheKey (String key, Object target) {
            this.key = key;
            if (target != null) {
                ref = new WeakReference(target);
            }
        }

        @Override
        public boolean equals (Object other) {
            if (this == other) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (getClass() != other.getClass()) {
                return false;
            }
            CacheKey that = (CacheKey) other;
            if (key == null) {
                if (that.key != null) {
                    return false;
                }
            }
            else if (!key.equals(that.key)) {
                return false;
            }
            if (ref == null && that.ref != null) {
                return false;
            }
            if (ref != null && that.ref == null) {
                return false;
            }
            if (ref != null && ref.get() != that.ref.get()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode () {
            // The hash is computed once and cached, so a key stays in the same map bucket after
            // its target is collected and ref.get() turns null.
            if (hashed) {
                return hash;
            }
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            Object target = (ref == null) ? null : ref.get();
            result = prime * result + ((target == null) ? 0 : target.hashCode());
            hash = result;
            hashed = true;
            return result;
        }
    }

    private static class ListenerSet implements Listener {
        Set listeners;
        public ListenerSet () {
            listeners = new HashSet();
        }

        @Override
        public void onEvent (Event newsItem) {
            // Callbacks run on a snapshot taken under the lock, so a listener may subscribe or
            // unsubscribe during delivery without disturbing this loop, and no lock is held while
            // callbacks run; delivery order follows HashSet iteration order.
            Set<Listener> copy = null;
            synchronized(listeners) {
                copy = new HashSet<Listener>(listeners);
            }
            for (Listener l : copy) {
                l.onEvent(newsItem);
            }
        }

        public void addListener (Listener listener) {
            synchronized(listeners) {
                listeners.add(listener);
            }
        }

        public void removeListener (Listener listener) {
            synchronized(listeners) {
                listeners.remove(listener);
            }
        }
    }
}
