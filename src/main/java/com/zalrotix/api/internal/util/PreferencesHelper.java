/*
 * Wraps one private SharedPreferences file by name; reads return null for an absent key, and
 * writes go through an editor from edit() that changes nothing until save is called.
 */
package com.zalrotix.api.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One of the SDK's preference files. putString with null removes the key.
 */
public final class PreferencesHelper {

    private final SharedPreferences preferences;

    public PreferencesHelper(final Context context, final String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(final String key) {
        return preferences.getString(key, null);
    }

    public PreferencesEditor edit() {
        // Each call returns a new editor, so puts made on one editor are not seen through another
        // until saved.
        return new PreferencesEditor(preferences.edit());
    }

    public static final class PreferencesEditor {
        private final SharedPreferences.Editor editor;

        PreferencesEditor(final SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PreferencesEditor putString(final String key, final String value) {
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            return this;
        }

        public boolean save() {
            // commit writes synchronously and returns false if the write failed.
            return editor.commit();
        }
    }
}
