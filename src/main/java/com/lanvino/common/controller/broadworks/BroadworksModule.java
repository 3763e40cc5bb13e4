package com.lanvino.common.controller.broadworks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's BroadWorks services, read from and written to the XSI server named in the
 * BroadWorksXsiServer setting, with the credentials of the account named in BroadWorksAccountId.
 * Getters hand out copies, so a caller's edits reach the server only through the setters.
 */
public class BroadworksModule implements ISettingsObserver {
    private static final String TAG = "BroadworksModule";

    public static final String ANYWHERE = "BroadWorks Anywhere";
    public static final String CF_ALWAYS = "Call Forwarding Always";
    public static final String CF_BUSY = "Call Forwarding Busy";
    public static final String CF_NO_ANSWER = "Call Forwarding No Answer";
    public static final String DND = "Do Not Disturb";
    public static final String REMOTE_OFFICE = "Remote Office";
    public static final String SIM_RING = "Simultaneous Ring Personal";

    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final WeakObservable<IBroadworksObserver> mObservable = new WeakObservable<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final XsiServer.Listener mServerListener = this::onServerChanged;

    private XsiServer mServer;
    private String mUser;
    private String mPassword;
    private boolean mWriting;

    private List<String> mServices = Collections.emptyList();
    private BroadWorksAnywhere mBroadWorksAnywhere;
    private CallForwardingAlways mCallForwardingAlways;
    private CallForwardingBusy mCallForwardingBusy;
    private CallForwardingNoAnswer mCallForwardingNoAnswer;
    private DoNotDisturb mDoNotDisturb;
    private RemoteOffice mRemoteOffice;
    private SimultaneousRingPersonal mSimultaneousRingPersonal;

    public BroadworksModule(Settings settings, IAccounts accounts) {
        mSettings = settings;
        mAccounts = accounts;
        mSettings.attachWeakObserver(this, EnumSet.of(ESetting.BroadWorksXsiServer, ESetting.BroadWorksAccountId));
    }

    public IObservable<IBroadworksObserver> getObservable() {
        return mObservable;
    }

    /** The feature is on, an account is chosen and a server is named. */
    public boolean isBroadworksFullEnabled() {
        return mSettings.getBool(ESetting.FeatureBroadWorks)
                && getBroadWorksAccount() != null
                && !TextUtils.isEmpty(mSettings.getStr(ESetting.BroadWorksXsiServer));
    }

    /** True if the server lists the service (by its XSI name) for the user, as of the last load. */
    public synchronized boolean isServiceSupported(String name) {
        return mServices.contains(name);
    }

    public Account getBroadWorksAccount() {
        String id = mSettings.getStr(ESetting.BroadWorksAccountId);
        return TextUtils.isEmpty(id) ? null : mAccounts.getAccount(id);
    }

    public synchronized BroadWorksAnywhere getBroadWorksAnywhere() {
        return mBroadWorksAnywhere == null ? null : mBroadWorksAnywhere.clone();
    }

    public synchronized CallForwardingAlways getCallForwardingAlways() {
        return mCallForwardingAlways == null ? null : mCallForwardingAlways.clone();
    }

    public synchronized CallForwardingBusy getCallForwardingBusy() {
        return mCallForwardingBusy == null ? null : mCallForwardingBusy.clone();
    }

    public synchronized CallForwardingNoAnswer getCallForwardingNoAnswer() {
        return mCallForwardingNoAnswer == null ? null : mCallForwardingNoAnswer.clone();
    }

    public synchronized DoNotDisturb getDoNotDisturb() {
        return mDoNotDisturb == null ? null : mDoNotDisturb.clone();
    }

    public synchronized RemoteOffice getRemoteOffice() {
        return mRemoteOffice == null ? null : mRemoteOffice.clone();
    }

    public synchronized SimultaneousRingPersonal getSimultaneousRingPersonal() {
        return mSimultaneousRingPersonal == null ? null : mSimultaneousRingPersonal.clone();
    }

    /**
     * Sends the alert-all-locations flag (a null value sends nothing, as do the other setters); the locations themselves are created and deleted one by
     * one (createBWBroadWorksAnywhereLocation, deleteBWBroadWorksAnywhereLocation).
     */
    public synchronized void setBroadWorksAnywhere(BroadWorksAnywhere anywhere) {
        if (anywhere == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("alertAllLocationsForClickToDialCalls", String.valueOf(anywhere.isAlertAllLocationsForClickToDialCalls()));
        put(ANYWHERE, values);
        mBroadWorksAnywhere = loadAnywhere();
    }

    public synchronized void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("phoneNumber", location.getPhoneNumber());
        entry.put("description", location.getDescription());
        entry.put("active", String.valueOf(location.isActive()));
        entry.put("useDiversionInhibitor", String.valueOf(location.isUseDiversionInhibitor()));
        entry.put("answerConfirmationRequired", String.valueOf(location.isAnswerConfirmationRequired()));
        entry.put("broadworksCallControl", String.valueOf(location.isBroadworksCallControl()));
        mWriting = true;
        try {
            server().addServiceListItem(mUser, mPassword, ANYWHERE, "phoneNumber", entry);
        } finally {
            mWriting = false;
        }
        mBroadWorksAnywhere = loadAnywhere();
    }

    public synchronized void deleteBWBroadWorksAnywhereLocation(String phoneNumber) {
        mWriting = true;
        try {
            server().removeServiceListItem(mUser, mPassword, ANYWHERE, "phoneNumber", phoneNumber);
        } finally {
            mWriting = false;
        }
        mBroadWorksAnywhere = loadAnywhere();
    }

    public synchronized void setCallForwardingAlways(CallForwardingAlways value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("forwardToPhoneNumber", value.getForwardToPhoneNumber());
        values.put("ringSplash", String.valueOf(value.isRingSplash()));
        put(CF_ALWAYS, values);
        mCallForwardingAlways = value.clone();
    }

    public synchronized void setCallForwardingBusy(CallForwardingBusy value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("forwardToPhoneNumber", value.getForwardToPhoneNumber());
        put(CF_BUSY, values);
        mCallForwardingBusy = value.clone();
    }

    public synchronized void setCallForwardingNoAnswer(CallForwardingNoAnswer value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("forwardToPhoneNumber", value.getForwardToPhoneNumber());
        values.put("numberOfRings", value.getNumberOfRings());
        put(CF_NO_ANSWER, values);
        mCallForwardingNoAnswer = value.clone();
    }

    public synchronized void setDoNotDisturb(DoNotDisturb value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("ringSplash", String.valueOf(value.isRingSplash()));
        put(DND, values);
        mDoNotDisturb = value.clone();
    }

    public synchronized void setRemoteOffice(RemoteOffice value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("remoteOfficeNumber", value.getRemoteOfficeNumber());
        put(REMOTE_OFFICE, values);
        mRemoteOffice = value.clone();
    }

    /** Sends the settings and the whole list of numbers. */
    public synchronized void setSimultaneousRingPersonal(SimultaneousRingPersonal value) {
        if (value == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("active", String.valueOf(value.isActive()));
        values.put("incomingCalls", value.getIncomingCalls());
        List<Map<String, String>> entries = new ArrayList<>();
        if (value.getSimRingLocations() != null) {
            for (SimRingLocation location : value.getSimRingLocations().getSimRingLocation()) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("address", location.getAddress());
                entry.put("answerConfirmationRequired", String.valueOf(location.isAnswerConfirmationRequired()));
                entries.add(entry);
            }
        }
        put(SIM_RING, values);
        mWriting = true;
        try {
            server().putServiceList(mUser, mPassword, SIM_RING, entries);
        } finally {
            mWriting = false;
        }
        mSimultaneousRingPersonal = value.clone();
    }

    /**
     * Loads the services and every supported service from the server, then calls
     * onReloadDataFinished on the main thread. Without account or server everything is cleared.
     */
    public void reloadAllBroadWorksData() {
        synchronized (this) {
            clear();
            Account account = getBroadWorksAccount();
            String serverName = mSettings.getStr(ESetting.BroadWorksXsiServer);
            XsiServer server = TextUtils.isEmpty(serverName) ? null : XsiServer.get(serverName);
            if (mServer != server) {
                if (mServer != null) mServer.removeListener(mServerListener);
                if (server != null) server.addListener(mServerListener);
                mServer = server;
            }
            if (account != null && server != null) {
                mUser = account.getStr(EAccountSetting.BwUserName);
                mPassword = account.getStr(EAccountSetting.BwPassword);
                try {
                    mServices = server.getServices(mUser, mPassword);
                    for (String service : mServices) {
                        load(service);
                    }
                } catch (XsiServer.XsiException e) {
                    Log.INSTANCE.w(TAG, "Loading BroadWorks data failed: " + e.getMessage());
                    clear();
                }
            } else {
                Log.INSTANCE.d(TAG, "No BroadWorks account or server");
            }
        }
        onMain(() -> mObservable.notifyObservers(o -> {
            o.onReloadDataFinished();
            return kotlin.Unit.INSTANCE;
        }));
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        reloadAllBroadWorksData();
    }

    /** A change on the server that this module did not make: reload that service and tell observers. */
    private void onServerChanged(String user, String service) {
        synchronized (this) {
            if (mWriting || !user.equals(mUser)) {
                return;
            }
        }
        mMainHandler.post(() -> {
            synchronized (this) {
                try {
                    load(service);
                } catch (XsiServer.XsiException e) {
                    Log.INSTANCE.w(TAG, "Reloading " + service + " failed: " + e.getMessage());
                    return;
                }
            }
            mObservable.notifyObservers(o -> {
                o.onDataChanged();
                return kotlin.Unit.INSTANCE;
            });
        });
    }

    private void load(String service) {
        if (!mServices.contains(service)) {
            return;
        }
        XsiServer server = server();
        Map<String, String> v = server.getService(mUser, mPassword, service);
        switch (service) {
            case ANYWHERE:
                mBroadWorksAnywhere = loadAnywhere();
                break;
            case CF_ALWAYS:
                mCallForwardingAlways = new CallForwardingAlways(bool(v, "active"), str(v, "forwardToPhoneNumber"), bool(v, "ringSplash"));
                break;
            case CF_BUSY:
                mCallForwardingBusy = new CallForwardingBusy(bool(v, "active"), str(v, "forwardToPhoneNumber"));
                break;
            case CF_NO_ANSWER:
                mCallForwardingNoAnswer = new CallForwardingNoAnswer(bool(v, "active"), str(v, "forwardToPhoneNumber"), str(v, "numberOfRings"));
                break;
            case DND:
                mDoNotDisturb = new DoNotDisturb(bool(v, "active"), bool(v, "ringSplash"));
                break;
            case REMOTE_OFFICE:
                mRemoteOffice = new RemoteOffice(bool(v, "active"), str(v, "remoteOfficeNumber"));
                break;
            case SIM_RING:
                List<SimRingLocation> locations = new ArrayList<>();
                for (Map<String, String> entry : server.getServiceList(mUser, mPassword, SIM_RING)) {
                    locations.add(new SimRingLocation(str(entry, "address"), bool(entry, "answerConfirmationRequired")));
                }
                mSimultaneousRingPersonal = new SimultaneousRingPersonal(bool(v, "active"), str(v, "incomingCalls"),
                        new SimRingLocations(locations));
                break;
            default:
                break;
        }
    }

    private BroadWorksAnywhere loadAnywhere() {
        XsiServer server = server();
        Map<String, String> v = server.getService(mUser, mPassword, ANYWHERE);
        List<Location> locations = new ArrayList<>();
        for (Map<String, String> entry : server.getServiceList(mUser, mPassword, ANYWHERE)) {
            locations.add(new Location(bool(entry, "active"), str(entry, "phoneNumber"), str(entry, "description")));
        }
        return new BroadWorksAnywhere(bool(v, "alertAllLocationsForClickToDialCalls"), new Locations(locations));
    }

    private void put(String service, Map<String, String> values) {
        mWriting = true;
        try {
            server().putService(mUser, mPassword, service, values);
        } finally {
            mWriting = false;
        }
    }

    private XsiServer server() {
        if (mServer == null || mUser == null) {
            throw new IllegalStateException("No BroadWorks server or account loaded");
        }
        return mServer;
    }

    private void clear() {
        mServices = Collections.emptyList();
        mUser = null;
        mPassword = null;
        mBroadWorksAnywhere = null;
        mCallForwardingAlways = null;
        mCallForwardingBusy = null;
        mCallForwardingNoAnswer = null;
        mDoNotDisturb = null;
        mRemoteOffice = null;
        mSimultaneousRingPersonal = null;
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    private static boolean bool(Map<String, String> values, String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    private static String str(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
