/*
 * Whether a chat room message has been read; kept in Message.readState.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class MessageReadState {
    UNREAD,
    READ
}
