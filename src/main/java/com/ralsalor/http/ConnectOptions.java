/*
 * Holds the settings for one connection: a timeout that starts at 10000, four boolean flags, a
 * listener, a keyed property map and an ordered list of name-value entries. Most setters and
 * getters wrap their work in ClientLogger enter and exit calls, passing a method label fetched
 * from NativeBridge by number. Entries are kept as two parallel lists so that repeated names and
 * insertion order survive, unlike properties, where a repeated key replaces the earlier value. The
 * collection getters hand back the live collections, so changes made through them show up in this
 * object.
 */
package com.ralsalor.http;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bridge2.NativeBridge;
import com.ralsalor.config.ClientLogger;

public class ConnectOptions {

    /**
     * Keyed properties: putting a key that is already present overwrites its old value.
     */
    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * Used until setTimeout changes it; no range check is made anywhere here, so zero or negative
     * values are kept as given.
     */
    private int timeout = 10000;
    /**
     * Java starts all four flags at false until a setter changes them.
     */
    private boolean verbose, retry, async, secure;
    /**
     * Parallel to values: the name at index i pairs with the value at the same index in values.
     */
    private List<String> names = new ArrayList<String>();
    /**
     * addEntry is the only method here that adds to either list, and it adds to both, so the two
     * lists keep equal lengths.
     */
    private List<String> values = new ArrayList<String>();
    private Callback listener;
    private Object payload;
    private Object lock;

    /**
     * Appends to both lists at the same index and keeps duplicates; for example, adding ("a","1")
     * and then ("a","2") leaves names [a, a] and values [1, 2].
     */
    public void addEntry(String name, String value) {
        // The same label is given to both enter and exit, so the two log calls pair up for this
        // method.
        String methodName = NativeBridge.getString(403);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.names.add(name);
        this.values.add(value);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    /**
     * A second put with the same key replaces the first value; HashMap also accepts null keys and
     * values.
     */
    public void putProperty(String key, String value) {
        String methodName = NativeBridge.getString(404);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.properties.put(key, value);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    /**
     * The object a waiting thread synchronizes on; RequestTask wakes it when the request ends.
     */
    public Object getLock() {
        return lock;
    }

    public Object getPayload() {
        String methodName = NativeBridge.getString(405);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.payload;
    }

    /**
     * Wraps the two live lists rather than copies; first holds names and second holds values, so
     * callers read both with the same index.
     */
    public Pair<List<String>, List<String>> getEntries() {
        return new Pair<List<String>, List<String>>(this.names, this.values);
    }

    /**
     * Returns the map itself, so callers can add or remove properties directly without going
     * through putProperty and its logging.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public Callback getListener() {
        String methodName = NativeBridge.getString(406);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.listener;
    }

    public int getTimeout() {
        String methodName = NativeBridge.getString(407);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.timeout;
    }

    public boolean isVerbose() {
        String methodName = NativeBridge.getString(408);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.verbose;
    }

    public boolean isRetry() {
        String methodName = NativeBridge.getString(409);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.retry;
    }

    public boolean isAsync() {
        String methodName = NativeBridge.getString(410);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.async;
    }

    public boolean isSecure() {
        String methodName = NativeBridge.getString(411);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
        return this.secure;
    }

    public void setVerbose(boolean verbose) {
        String methodName = NativeBridge.getString(412);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.verbose = verbose;
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    public void setAsync(boolean async) {
        String methodName = NativeBridge.getString(413);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.async = async;
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    public void setListener(Callback listener) {
        String methodName = NativeBridge.getString(414);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.listener = listener;
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    public void setSecure(boolean secure) {
        String methodName = NativeBridge.getString(415);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.secure = secure;
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

    /**
     * Stored as given, with no check on the value.
     */
    public void setTimeout(int timeout) {
        String methodName = NativeBridge.getString(416);
        ClientLogger.enter(ConnectOptions.class.getSimpleName(), methodName);
        this.timeout = timeout;
        ClientLogger.exit(ConnectOptions.class.getSimpleName(), methodName);
    }

}
