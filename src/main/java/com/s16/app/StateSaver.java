package com.s16.app;

/**
 * A key/value store shaped like SharedPreferences.
 */
public interface StateSaver {

    Editor edit();

    long getLong(String key, long defValue);

    int getInt(String key, int defValue);

    String getString(String key, String defValue);

    void registerOnStateSaveChangeListener(OnStateSaveChangeListener listener);

    void unregisterOnStateSaveChangeListener(OnStateSaveChangeListener listener);

    interface Editor {

        Editor putLong(String key, long value);

        Editor putString(String key, String value);

        Editor putInt(String key, int value);

        Editor remove(String key);

        /**
         * Applies the changes and notifies the listeners of every changed key.
         */
        boolean commit();
    }

    interface OnStateSaveChangeListener {

        void onStateSaveChanged(StateSaver stateSaver, String key);
    }
}
