// Stand-in for the provisioning server that the client logs in to. In-process: servers are found by the name
// that the ProvisioningServerUrl setting holds; each keeps its users' passwords and checks a login against them.
package com.lanvino.standin;

import java.util.HashMap;
import java.util.Map;

public final class ProvisioningServer {
    private static final Map<String, ProvisioningServer> sServers = new HashMap<>();

    /** Starts (or returns the running) server of this name. */
    public static synchronized ProvisioningServer start(String name) {
        return sServers.computeIfAbsent(name, n -> new ProvisioningServer());
    }

    /** The running server of this name, or null when none answers there. */
    public static synchronized ProvisioningServer get(String name) {
        return sServers.get(name);
    }

    private final Map<String, String> mPasswords = new HashMap<>();

    public synchronized void addUser(String username, String password) {
        mPasswords.put(username, password);
    }

    public synchronized boolean login(String username, String password) {
        return password.equals(mPasswords.get(username));
    }
}
