// Stand-in for the SIP/XMPP SDK: the Android flavour of the phone, which keeps the application
// context it was created with.
package com.counterpath.sdk.android;

import android.content.Context;

import com.counterpath.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
  private final Context context;

  public SipPhoneAndroid(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public Context getContext() { return context; }
}
