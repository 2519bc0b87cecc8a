/*
 * Holds typed values in one process-wide map behind the StateSaver interface, and from ignores its
 * Context. Each edit() returns an EditorImpl that buffers puts and removals. On commit the editor
 * applies them while holding both its own lock and the store's lock, and collects only the keys
 * whose value really changed. Those keys are then delivered to the listeners outside the locks, on
 * the main thread. Listeners sit in a weak set, so a listener no longer referenced elsewhere drops
 * out without being unregistered.
 */
package com.s16.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * In-memory StateSaver: its values last as long as the process and are never written to disk.
 * Values are typed as in SharedPreferences, so reading a key with a getter of another type
 * throws ClassCastException. Listeners are called on the main thread.
 */
public class StateSaverImpl implements StateSaver {

    /**
     * Created on the first call to from and kept for the rest of the process.
     */
    private static StateSaverImpl sInstance;

    private final Map<String, Object> mMap = new HashMap<String, Object>();
    /**
     * Weak keys mean a caller must keep a strong reference to its listener, or the listener can
     * disappear at any garbage collection.
     */
    private final Set<OnStateSaveChangeListener> mListeners =
            Collections.newSetFromMap(new WeakHashMap<OnStateSaveChangeListener, Boolean>());

    public static synchronized StateSaver from(Context context) {
        if (sInstance == null) {
            sInstance = new StateSaverImpl();
        }
        return sInstance;
    }

    private StateSaverImpl() {
    }

    @Override
    public Editor edit() {
        return new EditorImpl();
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        // Unboxing happens only after the null check, so an absent key yields the default rather
        // than throwing.
        Long v = (Long) mMap.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Integer v = (Integer) mMap.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        String v = (String) mMap.get(key);
        return v != null ? v : defValue;
    }

    @Override
    public synchronized void registerOnStateSaveChangeListener(OnStateSaveChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnStateSaveChangeListener(OnStateSaveChangeListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(final List<String> keys) {
        // Off the main thread, the call re-posts itself to the main looper and returns; the posted
        // call passes this check and notifies directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(keys);
                }
            });
            return;
        }
        List<OnStateSaveChangeListener> listeners;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a callback can
            // register, unregister or commit without disturbing the iteration or running while the
            // store is locked.
            listeners = new ArrayList<OnStateSaveChangeListener>(mListeners);
        }
        // Each key goes to every listener in turn; for example, two changed keys and three
        // listeners make six calls.
        for (String key : keys) {
            for (OnStateSaveChangeListener listener : listeners) {
                listener.onStateSaveChanged(this, key);
            }
        }
    }

    /**
     * Puts stay invisible to the getters until commit, and each edit() gets its own buffer.
     */
    private class EditorImpl implements Editor {
        // a value of this editor itself marks a removal
        private final Map<String, Object> mModified = new HashMap<String, Object>();

        @Override
        public synchronized Editor putLong(String key, long value) {
            mModified.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor putString(String key, String value) {
            mModified.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor putInt(String key, int value) {
            mModified.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor remove(String key) {
            // The editor itself marks a removal, since callers can't put it as a value; a null
            // from putString is also treated as a removal in commit.
            mModified.put(key, this);
            return this;
        }

        @Override
        public boolean commit() {
            List<String> changed = new ArrayList<String>();
            synchronized (this) {
                // Locks are taken editor first, then store. No code in this class takes an editor
                // lock while holding the store lock, so the two can't deadlock each other here.
                synchronized (StateSaverImpl.this) {
                    for (Map.Entry<String, Object> e : mModified.entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        // Removing a key that is absent is no change and is not reported.
                        if (value == this || value == null) {
                            if (!mMap.containsKey(key)) {
                                continue;
                            }
                            mMap.remove(key);
                        } else {
                            // Example: committing putInt("n", 3) while "n" already holds Integer 3
                            // is skipped. A Long 3 stored over that Integer 3 is not equal to it,
                            // so it counts as a change.
                            if (value.equals(mMap.get(key))) {
                                continue;
                            }
                            mMap.put(key, value);
                        }
                        changed.add(key);
                    }
                }
                // Cleared after applying, so the same editor can collect a new batch.
                mModified.clear();
            }
            if (!changed.isEmpty()) {
                notifyListeners(changed);
            }
            // Always true; no step here reports failure.
            return true;
        }
    }
}
