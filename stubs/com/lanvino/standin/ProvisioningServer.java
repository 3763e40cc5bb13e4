// Stand-in for the provisioning server that the client logs in to. In-process: servers are found by the name
// that the ProvisioningServerUrl setting holds; each keeps its users' passwords and checks a login against them.
package com.lanvino.standin;

import java.util.HashMap;
import java.util.Map;

public final class ProvisioningServer {

    private static final Map<String, ProvisioningServer> sServers = new HashMap<>();

    /** Starts (or returns the running) server of this name. */
    public static synchronized ProvisioningServer start(String name) {
        ProvisioningServer server = sServers.get(name);
        if (server == null) {
            server = new ProvisioningServer(name);
            sServers.put(name, server);
        }
        return server;
    }

    /** The running server of this name, or null when none answers there. */
    public static synchronized ProvisioningServer get(String name) {
        return sServers.get(name);
    }

    public static synchronized void stop(String name) {
        sServers.remove(name);
    }

    private final String mName;
    private final Map<String, String> mPasswords = new HashMap<>();
    private int mSuccessfulLogins;
    private int mFailedLogins;

    private ProvisioningServer(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public synchronized void addUser(String username, String password) {
        mPasswords.put(username, password);
    }

    public synchronized void removeUser(String username) {
        mPasswords.remove(username);
    }

    /** True when the user exists and the password is the one kept for it. */
    public synchronized boolean login(String username, String password) {
        String kept = mPasswords.get(username);
        boolean ok = kept != null && kept.equals(password);
        if (ok) {
            mSuccessfulLogins++;
        } else {
            mFailedLogins++;
        }
        return ok;
    }

    public synchronized int getSuccessfulLogins() {
        return mSuccessfulLogins;
    }

    public synchronized int getFailedLogins() {
        return mFailedLogins;
    }
}
