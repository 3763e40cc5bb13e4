/*
 * Reads and writes the user's BroadWorks service settings through an XsiServer, using the
 * BroadWorks credentials of the account whose identifier is stored in BroadWorksAccountId.
 * reloadAllBroadWorksData chooses the server, loads the credentials and fetches the list of
 * services the user has. It runs again whenever either of those two settings changes. Each getter
 * asks the server afresh, but only for a service in that list. Setters send values as string maps
 * through write, which marks the module as writing so its own changes are not reported back.
 * Observers hear about reloads and outside changes on the main thread.
 */
package com.lanvino.common.controller.broadworks;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.WeakObservable;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.standin.XsiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/** The user's BroadWorks services on the XSI server named in BroadWorksXsiServer, as the account named in BroadWorksAccountId; each get reads the server. */
public class BroadworksModule implements ISettingsObserver {
    /**
     * Each name is both the service id sent to the server and the entry looked up in mServices.
     */
    private static final String ANYWHERE = "BroadWorks Anywhere", CF_ALWAYS = "Call Forwarding Always", CF_BUSY = "Call Forwarding Busy",
            CF_NO_ANSWER = "Call Forwarding No Answer", DND = "Do Not Disturb", REMOTE_OFFICE = "Remote Office", SIM_RING = "Simultaneous Ring Personal";

    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final WeakObservable<IBroadworksObserver> mObservable = new WeakObservable<>();
    /**
     * Observer callbacks are posted here, so they run on the main thread whatever thread did the
     * reload or received the server event.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the same listener object is added and later removed. A fresh
     * this::onServerChanged would be a different object that remove could not find.
     */
    private final XsiServer.Listener mListener = this::onServerChanged;
    private XsiServer mServer;
    private String mUser, mPassword;
    /**
     * True while write runs a request; onServerChanged drops any events seen during that time.
     */
    private boolean mWriting;
    /**
     * Starts empty and is cleared on each reload, so every getter returns null until the server
     * lists services.
     */
    private List<String> mServices = Collections.emptyList();

    public BroadworksModule(Settings settings, IAccounts accounts) {
        mSettings = settings;
        mAccounts = accounts;
        // Any change to either setting triggers a full reload through onSettingsChanged.
        settings.attachWeakObserver(this, EnumSet.of(ESetting.BroadWorksXsiServer, ESetting.BroadWorksAccountId));
    }

    public IObservable<IBroadworksObserver> getObservable() {
        return mObservable;
    }

    public boolean isBroadworksFullEnabled() {
        // All three must hold: the feature flag, an account matching BroadWorksAccountId, and a
        // non-empty server setting. Nothing here contacts the server.
        return mSettings.getBool(ESetting.FeatureBroadWorks) && getBroadWorksAccount() != null && !mSettings.getStr(ESetting.BroadWorksXsiServer).isEmpty();
    }

    /** The server lists the service for the user, as of the last load. */
    public synchronized boolean isServiceSupported(String name) {
        return mServices.contains(name);
    }

    public Account getBroadWorksAccount() {
        // The setting is compared with Account.getIdentifier as it stands, so it must hold the
        // lowercase form, with the sip: prefix for a SIP account.
        return mAccounts.getAccount(mSettings.getStr(ESetting.BroadWorksAccountId));
    }

    public synchronized BroadWorksAnywhere getBroadWorksAnywhere() {
        // Null when the service is not listed for the user; missing boolean fields read as false.
        Map<String, String> v = get(ANYWHERE);
        if (v == null) return null;
        List<Location> locations = new ArrayList<>();
        // Each list entry becomes one Location, and a missing phone number or description reads as
        // an empty string.
        for (Map<String, String> e : mServer.getServiceList(mUser, mPassword, ANYWHERE)) {
            locations.add(new Location(bool(e, "active"), str(e, "phoneNumber"), str(e, "description")));
        }
        return new BroadWorksAnywhere(bool(v, "alertAllLocationsForClickToDialCalls"), new Locations(locations));
    }

    public synchronized CallForwardingAlways getCallForwardingAlways() {
        Map<String, String> v = get(CF_ALWAYS);
        return v == null ? null : new CallForwardingAlways(bool(v, "active"), str(v, "forwardToPhoneNumber"), bool(v, "ringSplash"));
    }

    public synchronized CallForwardingBusy getCallForwardingBusy() {
        Map<String, String> v = get(CF_BUSY);
        return v == null ? null : new CallForwardingBusy(bool(v, "active"), str(v, "forwardToPhoneNumber"));
    }

    public synchronized CallForwardingNoAnswer getCallForwardingNoAnswer() {
        Map<String, String> v = get(CF_NO_ANSWER);
        return v == null ? null : new CallForwardingNoAnswer(bool(v, "active"), str(v, "forwardToPhoneNumber"), str(v, "numberOfRings"));
    }

    public synchronized DoNotDisturb getDoNotDisturb() {
        Map<String, String> v = get(DND);
        return v == null ? null : new DoNotDisturb(bool(v, "active"), bool(v, "ringSplash"));
    }

    public synchronized RemoteOffice getRemoteOffice() {
        Map<String, String> v = get(REMOTE_OFFICE);
        return v == null ? null : new RemoteOffice(bool(v, "active"), str(v, "remoteOfficeNumber"));
    }

    public synchronized SimultaneousRingPersonal getSimultaneousRingPersonal() {
        Map<String, String> v = get(SIM_RING);
        if (v == null) return null;
        List<SimRingLocation> locations = new ArrayList<>();
        for (Map<String, String> e : mServer.getServiceList(mUser, mPassword, SIM_RING)) {
            locations.add(new SimRingLocation(str(e, "address"), bool(e, "answerConfirmationRequired")));
        }
        return new SimultaneousRingPersonal(bool(v, "active"), str(v, "incomingCalls"), new SimRingLocations(locations));
    }

    /** Sends the alert-all flag; the locations are created and deleted one by one. */
    public void setBroadWorksAnywhere(BroadWorksAnywhere anywhere) {
        // Only this flag is sent; the server's location list is left as it is.
        put(ANYWHERE, "alertAllLocationsForClickToDialCalls", anywhere.isAlertAllLocationsForClickToDialCalls());
    }

    public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation l) {
        write(() -> mServer.addServiceListItem(mUser, mPassword, ANYWHERE, map("phoneNumber", l.getPhoneNumber(), "description", l.getDescription(),
                "active", l.isActive(), "useDiversionInhibitor", l.isUseDiversionInhibitor(),
                "answerConfirmationRequired", l.isAnswerConfirmationRequired(), "broadworksCallControl", l.isBroadworksCallControl())));
    }

    public void deleteBWBroadWorksAnywhereLocation(String phoneNumber) {
        // Removes the list entry whose phoneNumber field equals the given number.
        write(() -> mServer.removeServiceListItem(mUser, mPassword, ANYWHERE, "phoneNumber", phoneNumber));
    }

    public void setCallForwardingAlways(CallForwardingAlways v) {
        // Values go through map, so booleans travel as text. For example, active on and no splash
        // give active=true and ringSplash=false.
        put(CF_ALWAYS, "active", v.isActive(), "forwardToPhoneNumber", v.getForwardToPhoneNumber(), "ringSplash", v.isRingSplash());
    }

    public void setCallForwardingBusy(CallForwardingBusy v) {
        put(CF_BUSY, "active", v.isActive(), "forwardToPhoneNumber", v.getForwardToPhoneNumber());
    }

    public void setCallForwardingNoAnswer(CallForwardingNoAnswer v) {
        put(CF_NO_ANSWER, "active", v.isActive(), "forwardToPhoneNumber", v.getForwardToPhoneNumber(), "numberOfRings", v.getNumberOfRings());
    }

    public void setDoNotDisturb(DoNotDisturb v) {
        put(DND, "active", v.isActive(), "ringSplash", v.isRingSplash());
    }

    public void setRemoteOffice(RemoteOffice v) {
        put(REMOTE_OFFICE, "active", v.isActive(), "remoteOfficeNumber", v.getRemoteOfficeNumber());
    }

    /** Sends the settings and the list of numbers; a row without a number stays local. */
    public void setSimultaneousRingPersonal(SimultaneousRingPersonal v) {
        List<Map<String, String>> entries = new ArrayList<>();
        for (SimRingLocation l : v.getSimRingLocations().getSimRingLocation()) {
            // Rows with an empty address are left out of the list sent to the server.
            if (!l.getAddress().isEmpty()) entries.add(map("address", l.getAddress(), "answerConfirmationRequired", l.isAnswerConfirmationRequired()));
        }
        // The settings and the list go as two separate writes, settings first.
        put(SIM_RING, "active", v.isActive(), "incomingCalls", v.getIncomingCalls());
        write(() -> mServer.putServiceList(mUser, mPassword, SIM_RING, entries));
    }

    /** Signs in with the account's BroadWorks credentials and reads which services the user has; a refusal leaves none. */
    public void reloadAllBroadWorksData() {
        synchronized (this) {
            // The listener is taken off the previous server before a new one is chosen, so events
            // from a server no longer in use are not heard.
            if (mServer != null) mServer.listeners.remove(mListener);
            mServer = XsiServer.get(mSettings.getStr(ESetting.BroadWorksXsiServer));
            Account account = getBroadWorksAccount();
            // Cleared before the new lookup, so a missing server or account, or a failed request,
            // leaves every getter returning null.
            mServices = Collections.emptyList();
            if (mServer != null && account != null) {
                mServer.listeners.add(mListener);
                mUser = account.getStr(EAccountSetting.BwUserName);
                mPassword = account.getStr(EAccountSetting.BwPassword);
                try {
                    // A refused or failed request is only logged and leaves the list empty; the
                    // finished event is still posted.
                    mServices = mServer.getServices(mUser, mPassword);
                } catch (XsiServer.XsiException e) {
                    Log.INSTANCE.w("BroadworksModule", e.getMessage());
                }
            }
        }
        // Posted outside the lock after every reload, whether or not it found any services.
        mMain.post(() -> mObservable.notifyObservers(o -> {
            o.onReloadDataFinished();
            return Unit.INSTANCE;
        }));
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        reloadAllBroadWorksData();
    }

    /** A change this module did not make, e.g. from another client. */
    private void onServerChanged(String user, String service) {
        // Only events for the current user become onDataChanged, and only while no write of this
        // module is running.
        if (!mWriting && user.equals(mUser)) mMain.post(() -> mObservable.notifyObservers(o -> {
            o.onDataChanged();
            return Unit.INSTANCE;
        }));
    }

    private Map<String, String> get(String service) {
        // A service absent from the last loaded list is not requested at all.
        return mServices.contains(service) ? mServer.getService(mUser, mPassword, service) : null;
    }

    private void put(String service, Object... pairs) {
        write(() -> mServer.putService(mUser, mPassword, service, map(pairs)));
    }

    /**
     * Shares the monitor with the getters and the reload, so only one request of this module runs
     * at a time, and mWriting covers exactly that request.
     */
    private synchronized void write(Runnable request) {
        mWriting = true;
        try {
            request.run();
        } finally {
            mWriting = false;
        }
    }

    private static Map<String, String> map(Object... pairs) {
        Map<String, String> map = new HashMap<>();
        // pairs alternate a String key and a value, and each value becomes text through
        // String.valueOf. For example, ("active", true, "numberOfRings", 3) gives {active=true,
        // numberOfRings=3}. A null value becomes "null", and an odd count throws.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return map;
    }

    private static boolean bool(Map<String, String> values, String key) {
        // Only "true" in any letter case gives true; a missing key gives false.
        return Boolean.parseBoolean(values.get(key));
    }

    private static String str(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
