package com.lanvino.common.controller.contacts.buddy

import androidx.annotation.StringRes
import com.lanvino.common.R

/**
 * A TEL entry of a vCard.
 */
data class VCardPhoneNumber(val number: String, val phoneTypes: List<Type>) {

    enum class Type(@StringRes val stringRes: Int) {
        Cell(R.string.tPhoneTypeMobile),
        Work(R.string.tPhoneTypeWork),
        Home(R.string.tPhoneTypeHome),
        Other(R.string.tPhoneTypeOther);

        companion object {
            /**
             * The vCard TEL type ("cell", "work", ...); unknown types give Other.
             */
            fun fromVCardType(type: String): Type = when (type.lowercase()) {
                "cell", "mobile" -> Cell
                "work" -> Work
                "home" -> Home
                else -> Other
            }
        }
    }
}
