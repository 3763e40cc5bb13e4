package com.lanvino.common.sdkwrapper

import android.content.Context

import com.counterpath.sdk.android.SipPhoneAndroid

/**
 * Creates and destroys the SDK phone.
 */
object SipPhoneAndroidManager {

    fun create(context: Context): SipPhoneAndroid = SipPhoneAndroid(context)

    fun destroy(phone: SipPhoneAndroid) {
        phone.shutdown()
    }
}
