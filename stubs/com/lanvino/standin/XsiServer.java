// Stand-in for a BroadWorks XSI server, in-process, found by the name that the BroadWorksXsiServer setting holds. For each user it
// keeps the password, the services the profile supports, each service's settings (name/value pairs, as XSI sends them) and list
// entries (Anywhere / Simultaneous Ring locations). Listeners hear of every change, as an XSI event channel would tell them.
package com.lanvino.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XsiServer {
    /** A refused request: wrong credentials (401) or a service the user lacks (404). */
    public static final class XsiException extends RuntimeException {
        XsiException(String message) { super(message); }
    }

    public interface Listener { void onServiceChanged(String user, String service); }

    private static final Map<String, XsiServer> servers = new HashMap<>();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> services = new HashMap<>();
    private final Map<String, Map<String, String>> settings = new HashMap<>();
    private final Map<String, List<Map<String, String>>> lists = new HashMap<>();

    /** Starts (or returns the running) server of this name. */
    public static synchronized XsiServer start(String name) { return servers.computeIfAbsent(name, n -> new XsiServer()); }

    /** The running server of this name, or null when none answers there. */
    public static synchronized XsiServer get(String name) { return servers.get(name); }

    /** Adds a user whose profile supports the named services (e.g. "Call Forwarding Always"). */
    public synchronized XsiServer addUser(String user, String password, String... supported) {
        passwords.put(user, password);
        services.put(user, Arrays.asList(supported));
        return this;
    }

    public synchronized List<String> getServices(String user, String password) {
        if (!password.equals(passwords.get(user))) throw new XsiException("401 Unauthorized: " + user);
        return services.get(user);
    }

    public synchronized Map<String, String> getService(String user, String password, String service) {
        return new HashMap<>(settings.computeIfAbsent(key(user, password, service), k -> new HashMap<>()));
    }

    public synchronized List<Map<String, String>> getServiceList(String user, String password, String service) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> entry : list(user, password, service)) copy.add(new HashMap<>(entry));
        return copy;
    }

    public void putService(String user, String password, String service, Map<String, String> values) {
        synchronized (this) { settings.computeIfAbsent(key(user, password, service), k -> new HashMap<>()).putAll(values); }
        changed(user, service);
    }

    public void putServiceList(String user, String password, String service, List<Map<String, String>> entries) {
        synchronized (this) {
            List<Map<String, String>> list = list(user, password, service);
            list.clear();
            list.addAll(entries);
        }
        changed(user, service);
    }

    public void addServiceListItem(String user, String password, String service, Map<String, String> entry) {
        synchronized (this) { list(user, password, service).add(entry); }
        changed(user, service);
    }

    /** Deletes the entries whose [key] holds [value]. */
    public void removeServiceListItem(String user, String password, String service, String key, String value) {
        synchronized (this) { list(user, password, service).removeIf(e -> value.equals(e.get(key))); }
        changed(user, service);
    }

    private String key(String user, String password, String service) {
        if (!getServices(user, password).contains(service)) throw new XsiException("404 Service not assigned: " + service);
        return user + "/" + service;
    }

    private List<Map<String, String>> list(String user, String password, String service) {
        return lists.computeIfAbsent(key(user, password, service), k -> new ArrayList<>());
    }

    private void changed(String user, String service) {
        for (Listener listener : listeners) listener.onServiceChanged(user, service);
    }
}
