/*
 * Keeps app settings and saved objects in the app's default SharedPreferences, with typed getters
 * and setters that pass a default for missing keys. Single objects are stored as one Gson JSON
 * string, and lists as one JSON array string. getListObject rebuilds a list by reading each array
 * element as the given class, so a list is read back with the class that putListObject's elements
 * were written from. Every write goes through an editor and apply().
 */
package com.lanrorex.androideraser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Small wrapper around the app's default SharedPreferences. Objects are stored as Gson JSON
 * strings, object lists as one JSON array.
 */
public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        // The default preferences file is looked up from the application context, so each TinyDB
        // built from any context of the app reads and writes the same store.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A missing key gives null.
     */
    public Object getObject(String key, Class<?> classOfT) {
        return new Gson().fromJson(preferences.getString(key, ""), classOfT);
    }

    public void putObject(String key, Object value) {
        putString(key, new Gson().toJson(value));
    }

    /**
     * Every element is read as classOfT. A missing key gives a new empty list.
     */
    public ArrayList<Object> getListObject(String key, Class<?> classOfT) {
        ArrayList<Object> objects = new ArrayList<>();
        // Null as the default tells a missing key apart from a stored string, and a missing key
        // returns the fresh empty list.
        String json = preferences.getString(key, null);
        if (json == null) return objects;

        Gson gson = new Gson();
        // The stored text must be a JSON array; anything else makes getAsJsonArray throw instead
        // of returning a list.
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            // Each element is converted on its own, because a plain Class can't describe the
            // list's element type to Gson.
            objects.add(gson.fromJson(element, classOfT));
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> objects) {
        // The whole list becomes one JSON array string under one key, which is the form
        // getListObject parses.
        putString(key, new Gson().toJson(objects));
    }
}
