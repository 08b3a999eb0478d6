/*
 * Runs the app by hand, not as part of the test run, as the class comment says. start launches
 * MainActivity through Dart.launch, reads the list of calls from -Dcalls or from the file it
 * names, sends the calls in order, and prints each reply together with the next activity intent
 * the app started. toJava turns the JSON arguments into maps, lists and plain values before they
 * are sent.
 */
package com.pctether.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not part of the test run: launches MainActivity under Robolectric from a VIEW intent on
 * -Dlink, with the system's media provider, then plays the Dart side: sends each [channel, method,
 * arguments] of the JSON list -Dcalls (or of the file -Dcalls=@path), prints each reply and any
 * activity that the call started. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dlink the property is null and the intent carries no data.
        MainActivity activity = Dart.launch(System.getProperty("link"));
        // The default "[]" sends no calls, so only the launch takes place.
        String calls = System.getProperty("calls", "[]");
        if (calls.startsWith("@")) {
            // The text after "@" is a file path, read as UTF-8.
            calls = new String(Files.readAllBytes(Paths.get(calls.substring(1))), StandardCharsets.UTF_8);
        }
        JSONArray list = new JSONArray(calls);
        for (int i = 0; i < list.length(); i++) {
            JSONArray call = list.getJSONArray(i);
            // Index 2 is optional: opt gives null when it is missing, and toJava passes null
            // through, so the method gets no arguments.
            Object reply = Dart.call(activity, call.getString(0), call.getString(1), toJava(call.opt(2)));
            System.out.println(call.getString(0) + " " + call.getString(1) + " -> " + reply);
            // Takes the next started intent off Robolectric's queue, so a call that starts several
            // activities prints only one here, and the rest appear after later calls.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("    started " + started);
            }
        }
    }

    /**
     * Converts recursively: JSONObject becomes a HashMap, JSONArray becomes an ArrayList, and
     * JSONObject.NULL becomes null. Strings, numbers and booleans pass through unchanged. For
     * example {"a":[1,null]} becomes a map from "a" to the list [1, null].
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
