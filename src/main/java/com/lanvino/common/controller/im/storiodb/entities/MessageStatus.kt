/*
 * Status codes whose numeric ranges encode direction and kind. The predicates test ranges rather
 * than single codes, so any code inside a range counts.
 */
package com.lanvino.common.controller.im.storiodb.entities

/**
 * Status codes of a stored message: outgoing 1-6, incoming 10/11 (unread,
 * read), upload 20/21, incoming file transfer 30-35, outgoing file transfer 40-45.
 */
object MessageStatus {
    const val OUTGOING_SENDING = 1
    const val OUTGOING_SENT = 2
    const val OUTGOING_FAILED = 3
    const val OUTGOING_DELIVERED = 4
    const val OUTGOING_DELIVERY_ERROR = 5
    const val OUTGOING_SEEN = 6
    const val INCOMING_UNREAD = 10
    const val UPLOAD_IN_PROGRESS = 20
    const val UPLOAD_FAILED = 21
    const val FT_IN_OFFERED = 30
    const val FT_IN_RECEIVING = 31
    const val FT_IN_DONE = 32
    const val FT_IN_DECLINED = 33
    const val FT_IN_FAILED = 34
    const val FT_IN_CANCELLED = 35
    const val FT_OUT_OFFERED = 40
    const val FT_OUT_SENDING = 41
    const val FT_OUT_DONE = 42
    const val FT_OUT_DECLINED = 43
    const val FT_OUT_CANCELLED = 45

    @JvmStatic
    fun isIncoming(status: Int) = status in 10..19 || status in 30..39

    fun isIncomingFT(status: Int) = status in 30..39

    /**
     * Each range spans ten codes: isOutgoingFT(45) is true, while isOutgoingFT(50) is false.
     */
    fun isOutgoingFT(status: Int) = status in 40..49
}
