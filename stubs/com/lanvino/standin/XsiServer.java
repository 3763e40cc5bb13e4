// Stand-in for a BroadWorks XSI server. In-process: servers are found by the name that the BroadWorksXsiServer
// setting holds. For each user it keeps the password, the services the user's profile supports, each service's
// settings (name/value pairs, as XSI sends them) and each service's list entries (Anywhere locations,
// Simultaneous Ring locations). Listeners hear of every change, as an XSI event channel would tell them.
package com.lanvino.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XsiServer {

    /** A request the server refuses: wrong credentials (401) or a service the user lacks (404). */
    public static final class XsiException extends RuntimeException {
        private final int status;

        public XsiException(int status, String message) {
            super(status + " " + message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public interface Listener {
        void onServiceChanged(String user, String service);
    }

    private static final class User {
        final String password;
        final List<String> services = new ArrayList<>();
        final Map<String, Map<String, String>> settings = new HashMap<>();
        final Map<String, List<Map<String, String>>> lists = new HashMap<>();

        User(String password) {
            this.password = password;
        }
    }

    private static final Map<String, XsiServer> sServers = new HashMap<>();

    /** Starts (or returns the running) server of this name. */
    public static synchronized XsiServer start(String name) {
        XsiServer server = sServers.get(name);
        if (server == null) {
            server = new XsiServer();
            sServers.put(name, server);
        }
        return server;
    }

    /** The running server of this name, or null when none answers there. */
    public static synchronized XsiServer get(String name) {
        return sServers.get(name);
    }

    public static synchronized void stop(String name) {
        sServers.remove(name);
    }

    private final Map<String, User> mUsers = new HashMap<>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private XsiServer() {
    }

    /** Adds a user whose profile supports the named services (e.g. "Call Forwarding Always"). */
    public synchronized void addUser(String user, String password, String... services) {
        User u = new User(password);
        for (String service : services) {
            u.services.add(service);
        }
        mUsers.put(user, u);
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** The services the user's profile supports. */
    public synchronized List<String> getServices(String user, String password) {
        return new ArrayList<>(auth(user, password).services);
    }

    /** A copy of the service's settings; empty until something was stored. */
    public synchronized Map<String, String> getService(String user, String password, String service) {
        Map<String, String> values = supported(auth(user, password), service).settings.get(service);
        return values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    /** Stores the given settings of the service, over the ones it had. */
    public void putService(String user, String password, String service, Map<String, String> values) {
        synchronized (this) {
            User u = supported(auth(user, password), service);
            Map<String, String> kept = u.settings.get(service);
            if (kept == null) {
                kept = new LinkedHashMap<>();
                u.settings.put(service, kept);
            }
            kept.putAll(values);
        }
        fireChanged(user, service);
    }

    /** A copy of the service's list entries. */
    public synchronized List<Map<String, String>> getServiceList(String user, String password, String service) {
        List<Map<String, String>> copy = new ArrayList<>();
        List<Map<String, String>> list = supported(auth(user, password), service).lists.get(service);
        if (list != null) {
            for (Map<String, String> entry : list) {
                copy.add(new LinkedHashMap<>(entry));
            }
        }
        return copy;
    }

    /** Replaces the service's list entries. */
    public void putServiceList(String user, String password, String service, List<Map<String, String>> entries) {
        synchronized (this) {
            User u = supported(auth(user, password), service);
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> entry : entries) {
                copy.add(new LinkedHashMap<>(entry));
            }
            u.lists.put(service, copy);
        }
        fireChanged(user, service);
    }

    /** Adds one list entry; an entry with the same value under key already there is refused (409). */
    public void addServiceListItem(String user, String password, String service, String key, Map<String, String> entry) {
        synchronized (this) {
            User u = supported(auth(user, password), service);
            List<Map<String, String>> list = u.lists.get(service);
            if (list == null) {
                list = new ArrayList<>();
                u.lists.put(service, list);
            }
            for (Map<String, String> existing : list) {
                if (String.valueOf(existing.get(key)).equals(entry.get(key))) {
                    throw new XsiException(409, service + ": " + entry.get(key) + " exists");
                }
            }
            list.add(new LinkedHashMap<>(entry));
        }
        fireChanged(user, service);
    }

    /** Deletes the list entry whose key has this value; none is a 404. */
    public void removeServiceListItem(String user, String password, String service, String key, String value) {
        synchronized (this) {
            User u = supported(auth(user, password), service);
            List<Map<String, String>> list = u.lists.get(service);
            boolean removed = false;
            if (list != null) {
                for (int i = 0; i < list.size() && !removed; i++) {
                    if (String.valueOf(list.get(i).get(key)).equals(value)) {
                        list.remove(i);
                        removed = true;
                    }
                }
            }
            if (!removed) {
                throw new XsiException(404, service + ": no " + value);
            }
        }
        fireChanged(user, service);
    }

    private User auth(String user, String password) {
        User u = mUsers.get(user);
        if (u == null || !u.password.equals(password)) {
            throw new XsiException(401, "Unauthorized: " + user);
        }
        return u;
    }

    private User supported(User u, String service) {
        if (!u.services.contains(service)) {
            throw new XsiException(404, "Service not assigned: " + service);
        }
        return u;
    }

    private void fireChanged(String user, String service) {
        for (Listener listener : mListeners) {
            listener.onServiceChanged(user, service);
        }
    }
}
