package com.lanvino.common.controller.contacts.buddy

/**
 * A contact the user can chat with, identified by its buddy key (see BuddyKeyUtils).
 */
abstract class Buddy {
    abstract val buddyKey: String
    abstract val formattedNames: FormattedNames
}
