/*
 * Creates the SDK's Android SIP phone for a context, and shuts a given phone down.
 */
package com.lanvino.common.sdkwrapper

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid

object SipPhoneAndroidManager {
    fun create(context: Context) = SipPhoneAndroid(context)

    fun destroy(phone: SipPhoneAndroid) = phone.shutdown()
}
