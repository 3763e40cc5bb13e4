/*
 * Robolectric tests of shared library code: keypad-digit matching of names and numbers, the native
 * contact lookup and its permission gate, query tokenising and match colouring, and the BroadWorks
 * objects' cloning, Java serialisation and index errors. Each test builds its own inputs and
 * checks the results directly.
 */
package com.lanvino.voip

import android.Manifest.permission.READ_CONTACTS
import android.app.Application
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.lanvino.common.controller.contacts.local.AndroidContactUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.broadworks.`object`.*
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.SmartDialNameMatcher.MatchPosition
import java.io.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryCallsTest {
    @Test
    fun smartDialMatchesWordStartsAndDigits() {
        // On a phone keypad 5 is J and 764 is S, M, I, so the query matches "J" at 0..1 and "Smi"
        // at 5..8, with each end exclusive.
        val m = SmartDialNameMatcher("5764")
        assertTrue(m.matchesName("John Smith"))
        assertEquals(listOf(MatchPosition(0, 1), MatchPosition(5, 8)), m.matchPositions)
        // 64 spells "oh" in John and "mi" in Smith, and neither starts a word, so no match is
        // expected.
        assertFalse(SmartDialNameMatcher("64").matchesName("John Smith"))
        // 963 matches Zoë only with ë read as e: Z is 9, o is 6 and e is 3.
        assertTrue(SmartDialNameMatcher("963").matchesName("Zoë"))
        // The expected span 4..10 runs from the first 5 to the 0 and takes in the bracket and
        // space between them, so number matching skips non-digits.
        assertEquals(MatchPosition(4, 10), SmartDialNameMatcher("5550").matchesNumber("+1 (555) 012"))
        // A query of letters is expected to match no digits.
        assertNull(SmartDialNameMatcher("smi").matchesNumber("764"))
    }

    @Test
    fun findsContactByExactFirstNameOnlyWithPermission() = with(AndroidContactUtils) {
        val app = getApplication()
        ContactsProvider.withAnn()
        // Before READ_CONTACTS is granted, the lookup is expected to give null.
        assertNull(findContactByFirstName(app, "Ann"))
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // With the permission the id "1" comes back, while "An" gives null, so the first name must
        // match whole and not as a prefix.
        assertEquals("1", findContactByFirstName(app, "Ann"))
        assertNull(findContactByFirstName(app, "An"))
        Settings.get(app).run {
            // Full native-contact use is expected to follow the NativeContactsEnabled setting.
            assertTrue(isFullEnabled(this))
            set(ESetting.NativeContactsEnabled, false)
            assertFalse(isFullEnabled(this))
        }
    }

    @Test
    fun queryTokensMatchWordStartsAccentFreeAndColour() {
        // Tokens are trimmed, split on runs of spaces and stripped of accents, so " Zoë  sm "
        // gives Zoe and sm.
        val tokens = QueryFilter.getQueryTokens(" Zoë  sm ")
        assertEquals(listOf("Zoe", "sm"), tokens.tokens)
        val filter = QueryFilter(PackedColor(7))
        assertTrue(filter.isMatch("Zoë Smith", tokens))
        // Every token must start a word, and "sm" sits inside Osmith, so this is no match.
        assertFalse(filter.isMatch("Zoë Osmith", tokens))
        val s = filter.colorizeMatchesPossiblyModifyingCharSequence("Majo Jo", QueryFilter.getQueryTokens("jo")) as Spanned
        val span = s.getSpans(0, s.length, ForegroundColorSpan::class.java).single()
        // Only the second "Jo" (5..7) is coloured, not the "jo" that ends Majo, and the span's
        // colour is the PackedColor value 7.
        assertEquals(listOf(5, 7, 7), listOf(s.getSpanStart(span), s.getSpanEnd(span), span.foregroundColor))
        "Ann".let { assertSame(it, filter.colorizeMatchesPossiblyModifyingCharSequence(it, tokens)) }
        val k = filter.colorizeMatchesPossiblyModifyingCharSequence("김민수 이", QueryFilter.getQueryTokens("이")) as Spanned
        // 이 is the fifth char, after 김민수 and a space, so its span starts at 4.
        assertEquals(4, k.getSpanStart(k.getSpans(0, k.length, ForegroundColorSpan::class.java).single()))
    }

    @Test
    fun broadWorksObjectsCloneSerialiseAndIndexErrors() {
        val anywhere = BroadWorksAnywhere(true, Locations(mutableListOf(Location(true, "111", "home"))))
        // The clone must be deep: changing a number and adding a location on the copy leaves the
        // original with its one "111".
        val copy = anywhere.clone()
        copy.locations!!.apply { getLocation(0).phoneNumber = "222" }.addLocation(Location())
        assertEquals(listOf("111"), anywhere.locations!!.getLocation()!!.map { it.phoneNumber })
        // A Java serialisation round trip of the copy keeps both of its locations, and the added
        // Location() comes back with an empty phone number.
        assertEquals(listOf("222", ""), (ObjectInputStream(ByteArrayOutputStream().also { ObjectOutputStream(it).apply { writeObject(copy); flush() } }
                .toByteArray().inputStream()).readObject() as BroadWorksAnywhere).locations!!.getLocation()!!.map { it.phoneNumber })

        // Index errors name the method and the valid range, which reads [0..-1] for an empty list.
        assertEquals("setLocation: Index value '2' not in range [0..-1]", runCatching { Locations().setLocation(2, Location()) }.exceptionOrNull()?.message)
        assertEquals("getSimRingLocation: Index value '1' not in range [0..-1]", runCatching { SimRingLocations().getSimRingLocation(1) }.exceptionOrNull()?.message)
    }
}
