/*
 * Holds one account's stored settings together with its live registration state and XMPP SDK
 * handle. data and state are replaced through package-private setters, which Accounts uses when
 * applying an update and when a channel reports a new state. The fields are volatile, so other
 * threads see a replacement without locking. Every setting getter reads through the current
 * AccountData.
 */
package com.lanvino.common.controller.accounts.core;

import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.Locale;

/** An account: its stored data (under key), and its registration state and SDK account while the app runs. */
public class Account {
    private final String key;
    /**
     * Swapped for a new AccountData by Accounts.updateAccount, so two getStr calls in a row may
     * read different data.
     */
    private volatile AccountData data;
    private volatile ERegistrationState state = ERegistrationState.Unregistered;
    private volatile XmppAccount sdkXmppAccount;

    public Account(String key, AccountData data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public AccountData getData() {
        return data;
    }

    void setData(AccountData data) {
        this.data = data;
    }

    public EAccountType getType() {
        return data.getType();
    }

    public boolean isEnabled() {
        return data.isEnabled();
    }

    public String getUserAtDomain() {
        // Lowercased with Locale.ROOT so the result does not depend on the device language. For
        // example, user "Alice" at domain "Host" gives "alice@host". Accounts.getAccount(String)
        // compares against identifiers built from this form.
        return (getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain)).toLowerCase(Locale.ROOT);
    }

    /** "sip:user@domain" for a SIP account, user@domain for the others. */
    public String getIdentifier() {
        return getType() == EAccountType.Sip ? "sip:" + getUserAtDomain() : getUserAtDomain();
    }

    public ERegistrationState getState() {
        return state;
    }

    void setState(ERegistrationState state) {
        this.state = state;
    }

    public XmppAccount getSdkXmppAccount() {
        return sdkXmppAccount;
    }

    public void setSdkXmppAccount(XmppAccount sdkXmppAccount) {
        this.sdkXmppAccount = sdkXmppAccount;
    }

    /**
     * Falls back to the setting's default when the stored JSON has no value for it.
     */
    public String getStr(EAccountSetting setting) {
        return data.getStr(setting);
    }

    public boolean getBool(EAccountSetting setting) {
        return data.getBool(setting);
    }
}
