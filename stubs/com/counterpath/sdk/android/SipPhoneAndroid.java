// Stand-in for the SIP/XMPP SDK: the Android flavour of the phone.
package com.counterpath.sdk.android;

import android.content.Context;

import com.counterpath.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
  public SipPhoneAndroid(Context context) {}
}
