/*
 * Gives every subclass a toString that returns its fields serialized as JSON by Gson.
 */
package com.lannomex.android.bormdm.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SerializableModel {

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

}
