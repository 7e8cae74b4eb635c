package com.quavaren.wallaby.feature;

import org.json.JSONObject;

/**
 * A feature of the app, as the app config lists them.
 */
public class Feature {
    private final int id;

    public Feature(JSONObject json) {
        // A missing or non-numeric id reads as 0.
        id = json.optInt("id");
    }

    public int getId() {
        return id;
    }
}
