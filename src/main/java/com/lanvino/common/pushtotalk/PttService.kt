package com.lanvino.common.pushtotalk

/** Holds the PTT sessions of PttConversations while the app runs. */
class PttService(val pttConversations: PttConversations)
