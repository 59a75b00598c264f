// Stand-in for the Firebase Realtime Database client: a small REST client for a JSON tree served at
// a base URL in Firebase's REST form (GET/PUT/DELETE <url>/<path>.json). Network work runs on one
// background thread, in call order; listener and completion callbacks arrive on the main thread.
// Persistent listeners also hear changes made elsewhere (by the server or other clients): their
// paths are read again every POLL_MS and a listener is called when its value has changed.
// .info/connected follows the device's connectivity, as a client's connection would.
package com.google.firebase.database;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FirebaseDatabase {

    /** The client answers this path itself: true while the device has a network and the server at the base URL answers. */
    private static final String CONNECTED_PATH = ".info/connected";
    /** How often the values of persistent listeners are read again for changes made elsewhere. */
    private static final long POLL_MS = 500;

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final String baseUrl;
    private final ExecutorService network = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "firebase-rest");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Persistent listeners by the path they were added at ("" is the root). */
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    /** The answer each persistent listener last heard, by listener and then by path. */
    private final Map<ValueEventListener, Map<String, String>> heard = new IdentityHashMap<>();
    /** Whether a round of polling is still waiting or running, so that a slow server doesn't pile rounds up. */
    private final AtomicBoolean polling = new AtomicBoolean();

    private FirebaseDatabase(String baseUrl) {
        this.baseUrl = baseUrl;
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "firebase-poll");
                thread.setDaemon(true);
                return thread;
            }
        }).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pollListeners();
            }
        }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase database = instances.get(base);
        if (database == null) {
            database = new FirebaseDatabase(base);
            instances.put(base, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The reference for a URL made by DatabaseReference.toString() of this database. */
    public DatabaseReference getReferenceFromUrl(String url) {
        if (!url.startsWith(baseUrl)) {
            throw new DatabaseException("URL " + url + " is not in the database at " + baseUrl);
        }
        return getReference().child(url.substring(baseUrl.length()));
    }

    /** Every request opens its own connection, so there is no connection to resume. */
    public void goOnline() {
    }

    String getBaseUrl() {
        return baseUrl;
    }

    // ---- listeners ----

    void addListener(String path, ValueEventListener listener, boolean persistent) {
        if (persistent) {
            synchronized (listeners) {
                List<ValueEventListener> list = listeners.get(path);
                if (list == null) {
                    list = new ArrayList<>();
                    listeners.put(path, list);
                }
                list.add(listener);
            }
        }
        read(path, listener, persistent, false);
    }

    /** Reads every listened path again; listeners hear only values that changed. */
    private void pollListeners() {
        if (!polling.compareAndSet(false, true)) {
            return;
        }
        final Map<String, List<ValueEventListener>> copy = new HashMap<>();
        synchronized (listeners) {
            for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Map.Entry<String, List<ValueEventListener>> entry : copy.entrySet()) {
                        for (ValueEventListener listener : entry.getValue()) {
                            read(entry.getKey(), listener, true, true);
                        }
                    }
                } finally {
                    polling.set(false);
                }
            }
        });
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private boolean isListening(String path, ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            return list != null && list.contains(listener);
        }
    }

    /**
     * Reads the value at path and hands it to the listener on the main thread; with onlyChanges,
     * only when the answer differs from the one the listener last heard at that path.
     */
    private void read(final String path, final ValueEventListener listener, final boolean persistent,
            final boolean onlyChanges) {
        Runnable reading = new Runnable() {
            @Override
            public void run() {
                Object value;
                String answer;
                DatabaseError error = null;
                if (path.equals(CONNECTED_PATH)) {
                    value = hasNetwork() && isServerAnswering();
                    answer = String.valueOf(value);
                } else {
                    try {
                        answer = request("GET", path, null);
                        value = toValue(JsonParser.parseString(answer));
                    } catch (IOException | RuntimeException e) {
                        if (onlyChanges) {
                            return;
                        }
                        answer = null;
                        value = null;
                        error = new DatabaseError(e.getMessage());
                    }
                }
                if (persistent && answer != null && !changed(listener, path, answer) && onlyChanges) {
                    return;
                }
                final Object result = value;
                final DatabaseError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (persistent && !isListening(path, listener)) {
                            return;
                        }
                        if (failure != null) {
                            listener.onCancelled(failure);
                        } else {
                            listener.onDataChange(new DataSnapshot(new DatabaseReference(FirebaseDatabase.this, path), result));
                        }
                    }
                });
            }
        };
        if (onlyChanges) {
            reading.run();
        } else {
            network.execute(reading);
        }
    }

    /** Records the answer the listener hears at path; true when it differs from the last one. */
    private boolean changed(ValueEventListener listener, String path, String answer) {
        synchronized (heard) {
            Map<String, String> byPath = heard.get(listener);
            if (byPath == null) {
                byPath = new HashMap<>();
                heard.put(listener, byPath);
            }
            return !answer.equals(byPath.put(path, answer));
        }
    }

    /** Whether the device has a connected network (this client is built without a Context: the application's). */
    private static boolean hasNetwork() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    private boolean isServerAnswering() {
        try {
            request("GET", "", null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- writes ----

    /** PUT (value != null) or DELETE (value == null) at path, then tells the completion listener and the listeners on that path. */
    void write(final DatabaseReference ref, final Object value, final DatabaseReference.CompletionListener completion) {
        // ServerValue.TIMESTAMP becomes the time of this write.
        final String body = value == null ? null : new Gson().toJson(resolveTimestamps(value, System.currentTimeMillis()));
        network.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = null;
                try {
                    request(body == null ? "DELETE" : "PUT", ref.getPath(), body);
                } catch (IOException e) {
                    error = new DatabaseError(e.getMessage());
                }
                final DatabaseError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completion != null) {
                            completion.onComplete(failure, ref);
                        }
                    }
                });
                if (failure == null) {
                    notifyListeners(ref.getPath());
                }
            }
        });
    }

    /** Re-reads every listened path at, above or below the written one. */
    private void notifyListeners(String written) {
        List<String> paths = new ArrayList<>();
        List<ValueEventListener> found = new ArrayList<>();
        synchronized (listeners) {
            for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
                String path = entry.getKey();
                if (isWithin(path, written) || isWithin(written, path)) {
                    for (ValueEventListener listener : entry.getValue()) {
                        paths.add(path);
                        found.add(listener);
                    }
                }
            }
        }
        for (int i = 0; i < found.size(); i++) {
            read(paths.get(i), found.get(i), true, false);
        }
    }

    private static boolean isWithin(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    @SuppressWarnings("unchecked")
    private static Object resolveTimestamps(Object value, long now) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.equals(ServerValue.TIMESTAMP)) {
                return now;
            }
            Map<String, Object> resolved = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                resolved.put(entry.getKey(), resolveTimestamps(entry.getValue(), now));
            }
            return resolved;
        }
        return value;
    }

    // ---- HTTP and JSON ----

    private String request(String method, String path, String body) throws IOException {
        URL url = new URL(baseUrl + "/" + path + ".json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : readAll(in);
            if (code >= 400) {
                throw new IOException(method + " " + url + " answered " + code + " " + answer);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** JSON as the client gives it: Map, List, String, Boolean, Long for whole numbers, Double otherwise, null. */
    static Object toValue(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                Object child = toValue(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list.isEmpty() ? null : list;
        }
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            String number = json.getAsString();
            if (!number.contains(".") && !number.contains("e") && !number.contains("E")) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException tooLong) {
                    // falls through to a Double
                }
            }
            return json.getAsDouble();
        }
        return json.getAsString();
    }
}
