/*
 * Builds the T9 dialer search results by matching a typed query against Android contact numbers
 * and SIP addresses, softphones stored in ContactsDB, and XMPP buddy vCards. T9DataProvider
 * collects the current inputs and calls the top-level filter. filter cleans the query, creates one
 * SmartDialNameMatcher and runs each source finder with it. The finders turn every matching name,
 * number or softphone into a Contact item with spans highlighting the matched characters. filter
 * then merges and sorts the items and adds NoResults and NoPermission rows where needed.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.AndroidContactUtils
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.ContactsDB.Softphone
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.lanvino.common.util.forEach
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.common.util.t9.T9ListItem.Contact
import com.lanvino.common.util.t9.T9ListItem.NoPermission
import com.lanvino.common.util.t9.T9ListItem.NoResults
import com.lanvino.voip.R

/**
 * Holds the dependencies for a T9 search and passes each query to the top-level filter, together
 * with a contacts snapshot, the stored softphones and the XMPP buddies.
 */
class T9DataProvider(
		private val context: Context,
		private val settings: ISettingsReader<ESetting>,
		private val permissionChecker: PermissionChecker,
		private val getString: (Int) -> String,
		private val contentResolver: ContentResolver,
		private val branding: Branding,
        private val androidContactsRepository: AndroidContactsRepository,
        private val contactsDB: ContactsDB,
        private val xmppBuddies: XmppBuddies,
        private val sipBuddies: SipBuddies
) {
	/**
	 * When this is left null, filter uses a check that always answers false, which treats the
	 * never-ask choice as unset.
	 */
	var userHasCheckedNeverAskForPermission: ((String) -> Boolean)? = null

	fun filter(searchText: String): List<T9ListItem> {
		// Presence of a contact as known to the SIP buddies
		fun getPresenceForContact(contact: AndroidContact): EPresenceStatus? =
				getPresenceForContact(sipBuddies, contact)

		// blockingFirst blocks the calling thread until the repository's contacts flowable emits
		// its first value.
		return filter(
				context,
				settings,
				permissionChecker,
				getString,
				branding,
				userHasCheckedNeverAskForPermission ?: { false },
				androidContactsRepository.contactsFlowable.blockingFirst(),
				contentResolver,
				contactsDB.allSoftphones,
				xmppBuddies.allBuddies,
				::getPresenceForContact,
				searchText
		)
	}
}

private const val TAG = "T9DataProvider"

/**
 * Returns null when no SIP buddy exists for the contact's id or when that buddy has no presence.
 */
internal fun getPresenceForContact(sipBuddies: SipBuddies, contact: AndroidContact): EPresenceStatus? {
    return sipBuddies.getSipBuddyByContactId(contact.contactId)?.presence?.status
}

/**
 * Without a readable name or number match, no item is produced for an entry. Apart from an empty
 * query, the result is never empty: it holds at least NoResults, and it may start with
 * NoPermission.
 */
fun filter(
    context: Context,
    settings: ISettingsReader<ESetting>,
    permissionChecker: PermissionChecker,
    getString: (Int) -> String,
    branding: Branding,
    isPermissionNeverAskChecked: (String) -> Boolean,
    sortedAndroidContacts: SortedAndroidContacts,
    contentResolver: ContentResolver,
    briaSoftphones: List<Softphone>,
    xmppBuddies: Collection<XmppBuddy>,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
    searchText: String
): List<T9ListItem> {
    // Whitespace is removed only from all-digit input, and accents are stripped before matching.
    val query = Utils.Text.stripAccents(searchText.sanitizeQuery())
    // An empty query returns an empty list, so neither NoResults nor NoPermission is shown.
    if (query.isEmpty()) return emptyList()
    // This single matcher is shared by every finder and every entry, so callers must read its
    // matchPositions right after the matching call.
    val matcher = SmartDialNameMatcher(query)
    var androidContacts: List<Contact> = emptyList()
    var briaSoftphoneContacts: Sequence<Contact> = emptySequence()
    // Android contacts and stored softphones are searched only when full Android contact
    // integration is enabled; XMPP buddies are searched in every case.
    if (AndroidContactUtils.isFullEnabled(settings)) {
        androidContacts = findMatchingNumbersAndSipAddressesInAndroidDatabase(
            context = context,
            permissionChecker = permissionChecker,
            contentResolver = contentResolver,
            sortedAndroidContacts = sortedAndroidContacts,
            getPresenceForContact = getPresenceForContact,
            smartDialNameMatcher = matcher,
            branding = branding,
            getString = getString
        )
        briaSoftphoneContacts = findMatchingSoftphonesInBriaDatabase(
            briaSoftphones = briaSoftphones,
            getString = getString,
            sortedAndroidContacts = sortedAndroidContacts,
            smartDialNameMatcher = matcher,
            branding = branding,
            getPresenceForContact = getPresenceForContact
        )
    }

    val xmppBuddyContacts = findMatchingNumbersAndSoftphonesAmongXmppBuddies(xmppBuddies, getString, matcher, branding)

    // The sort is stable, so items with the same sorting name keep the order Android, then stored
    // softphones, then XMPP.
    val t9List = (androidContacts + briaSoftphoneContacts + xmppBuddyContacts)
        .sortedBy { it.nameForSorting }
        .toMutableList<T9ListItem>()

    if (t9List.isEmpty()) {
        t9List.add(NoResults)
    }

    // The permission row needs four conditions: contacts integration enabled, READ_CONTACTS not
    // granted, never-ask not chosen, and the custom-button feature switched on.
    if (AndroidContactUtils.isFullEnabled(settings)
        && !permissionChecker.readContacts
        && !isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)
        && settings.getBool(ESetting.FeatureShowPermissionCustomButton)
    ) {
        // Inserted at the top, ahead of any results or NoResults.
        t9List.add(0, NoPermission)
    }
    return t9List
}

/**
 * For example, "555 123" becomes "555123", while "John Doe" stays "John Doe" because the stripped
 * text is not all digits. Whitespace-only input is also returned unchanged.
 */
private fun String.sanitizeQuery(): String {
    val query = this.replace("\\s".toRegex(), "")

    if (query.isEmpty() || !TextUtils.isDigitsOnly(query)) {
        return this
    } else {
        return query
    }
}

/**
 * Returns one item per matching phone or SIP address row, so a single contact can appear several
 * times.
 */
private fun findMatchingNumbersAndSipAddressesInAndroidDatabase(
    context: Context,
    permissionChecker: PermissionChecker,
    contentResolver: ContentResolver,
    sortedAndroidContacts: SortedAndroidContacts,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    getString: (Int) -> String
): List<Contact> {
    // Without the contacts permission, the data table is not queried at all.
    if (!permissionChecker.readContacts) return emptyList()

    val contacts = mutableListOf<Contact>()

    // DATA1 holds the number or address, DATA2 the number type, and DATA3 the custom label.
    val projectionAll = arrayOf(
        Data.CONTACT_ID,
        Data.MIMETYPE,
        Data.DATA1, //phone value or Sip address
        Data.DATA2, //type of number. Empty for sip address entries.
        Data.DATA3,
    )

    // Column readers for the current cursor row
    val contactIdOf = { cursor: Cursor -> cursor.getString(cursor.getColumnIndexOrThrow(Data.CONTACT_ID)) }
    val mimeTypeOf = { cursor: Cursor -> cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE)) }
    val data1of = { cursor: Cursor -> cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)).orEmpty() }
    val data2of = { cursor: Cursor -> cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2)) }
    val data3of = { cursor: Cursor -> cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA3)).orEmpty() }

    // Limits rows to phone numbers and SIP addresses, with the MIME types written into the
    // selection, so no selection arguments are needed.
    val whereAllNumbersAndSipAddresses =
        "\n   " +
        "mimetype = '${CommonDataKinds.Phone.CONTENT_ITEM_TYPE}'" +
        "\nOR mimetype = '${CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}' " +
        "\n"

    // If the query returns null, the use block is skipped and the list stays empty. The
    // display-name order here is overridden later by the sort in filter.
    contentResolver.query(
        Data.CONTENT_URI,
        projectionAll,
        whereAllNumbersAndSipAddresses,
        null,
        "LOWER(" + Contacts.DISPLAY_NAME_PRIMARY + ") ASC"
    )?.use { cursor ->
        cursor.forEach {
            val contactId = contactIdOf(cursor)
            val numberOrSip = data1of(cursor)

            // Rows whose contact id is missing from the snapshot map are skipped.
            val androidContact = sortedAndroidContacts.contactsMap[contactId] ?: return@forEach

            when (mimeTypeOf(cursor)) {
                CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE -> {
                    val match =
                        matchNameOrSoftphoneAndCreateItem(
                            nameForDisplay = androidContact.nameForDisplay,
                            softphone = numberOrSip,
                            smartDialNameMatcher = smartDialNameMatcher,
                            branding = branding,
                            nameForSorting = androidContact.nameForSorting,
                            avatar = Avatar.of(androidContact.avatarUri),
                            getString = getString,
                            presenceStatus = getPresenceForContact(androidContact)
                        )
                    if (match != null) {
                        contacts.add(match)
                    }
                }

                else -> {
                    // The custom type's label is what the user typed into DATA3.
                    val numberLabel = if (data2of(cursor) == CommonDataKinds.BaseTypes.TYPE_CUSTOM) { //use custom entered and not standard types
                        data3of(cursor) //user custom label
                    } else {
                        CommonDataKinds.Phone.getTypeLabel(context.resources, data2of(cursor), "").toString()
                    }
                    val match = matchNameOrNumberAndCreateItem(
                        nameForDisplay = androidContact.nameForDisplay,
                        number = numberOrSip,
                        smartDialNameMatcher = smartDialNameMatcher,
                        branding = branding,
                        nameForSorting = androidContact.nameForSorting,
                        avatar = Avatar.of(androidContact.avatarUri),
                        numberLabel = numberLabel,
                        presenceStatus = getPresenceForContact(androidContact)
                    )
                    if (match != null) {
                        contacts.add(match)
                    }
                }
            }
        }
    }
    return contacts
}

/**
 * Stored softphones with an empty address, or whose contact id is not in the snapshot, produce no
 * item.
 */
private fun findMatchingSoftphonesInBriaDatabase(
    briaSoftphones: List<Softphone>,
    getString: (Int) -> String,
    sortedAndroidContacts: SortedAndroidContacts,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?
): Sequence<Contact> {
    return briaSoftphones.asSequence()
        .filter { it.softphone.isNotEmpty() }
        .mapNotNull {
            val androidContact = sortedAndroidContacts.contactsMap[it.contactId] ?: return@mapNotNull null
            matchNameOrSoftphoneAndCreateItem(
                nameForDisplay = androidContact.nameForDisplay,
                softphone = it.softphone,
                smartDialNameMatcher = smartDialNameMatcher,
                branding = branding,
                nameForSorting = androidContact.nameForSorting,
                avatar = Avatar.of(androidContact.avatarUri),
                getString = getString,
                presenceStatus = getPresenceForContact(androidContact)
            )
        }
}

/**
 * Returns number matches first, then softphone matches. A buddy yields one item per matching vCard
 * number plus one for a matching softphone.
 */
fun findMatchingNumbersAndSoftphonesAmongXmppBuddies(
    xmppBuddies: Collection<XmppBuddy>,
    getString: (Int) -> String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding
): Sequence<Contact> {
    // Each buddy is paired with each of its vCard numbers; buddies without numbers add nothing
    // here.
    val matchedOnNumber = xmppBuddies.asSequence()
        .flatMap { buddy -> buddy.vCard.phoneNumbers.asSequence().map { buddy to it } }
        .filter { (_, phoneNumber) -> phoneNumber.number.isNotEmpty() }
        .mapNotNull { (xmppBuddy, vCardPhoneNumber) ->
            val nameForDisplay = xmppBuddy.formattedNames.nameForDisplayWithSignifiedSortOrder
            // Uses the first phone type's string, or Cell's when there is none, with colons
            // removed, so a label like "Work:" becomes "Work".
            val numberLabel = getString(vCardPhoneNumber.phoneTypes.firstOrNull()?.stringRes
                ?: VCardPhoneNumber.Type.Cell.stringRes)
                .replace(":", "")
            matchNameOrNumberAndCreateItem(
                nameForDisplay = nameForDisplay,
                number = vCardPhoneNumber.number,
                smartDialNameMatcher = smartDialNameMatcher,
                branding = branding,
                nameForSorting = xmppBuddy.formattedNames.nameForSorting,
                avatar = Avatar.of(xmppBuddy),
                numberLabel = numberLabel,
                presenceStatus = xmppBuddy.presence.status
            )
        }
    // Buddies whose vCard softphone is null or empty are left out.
    val matchedOnSoftphone =
        xmppBuddies.asSequence().filter { !it.vCard.softphone.isNullOrEmpty() }.mapNotNull { xmppBuddy ->
            matchNameOrSoftphoneAndCreateItem(
                nameForDisplay = xmppBuddy.formattedNames.nameForDisplayWithSignifiedSortOrder,
                softphone = xmppBuddy.vCard.softphone.orEmpty(),
                smartDialNameMatcher = smartDialNameMatcher,
                branding = branding,
                nameForSorting = xmppBuddy.formattedNames.nameForSorting,
                avatar = Avatar.of(xmppBuddy),
                getString = getString,
                presenceStatus = xmppBuddy.presence.status
            )
        }

    return matchedOnNumber + matchedOnSoftphone
}

/**
 * Builds an item when either the name or the number matches, highlighting each part that matched
 * independently.
 */
fun matchNameOrNumberAndCreateItem(
    nameForDisplay: CharSequence,
    number: String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    nameForSorting: String,
    avatar: Avatar,
    numberLabel: String,
    presenceStatus: EPresenceStatus?
): Contact? {
    // matchPositions is read straight after this call, before matchesNumber runs on the shared
    // matcher.
    val matchesName = smartDialNameMatcher.matchesName(nameForDisplay.toString())
    var highlightedName: CharSequence = nameForDisplay
    if (matchesName) {
        val spannable = SpannableStringBuilder(nameForDisplay)
        smartDialNameMatcher.matchPositions.forEach {
            val foregroundSpan = ForegroundColorSpan(branding.colorBrandTint.value)
            // A span that cannot be set is reported and skipped, leaving that part unhighlighted
            // while the item is still built.
            try {
                spannable.setSpan(foregroundSpan, it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, "$nameForDisplay $spannable", e)
            }
        }
        highlightedName = spannable
    }

    // A number match gives a single range, unlike the several ranges a name match can give.
    val numberMatchPosition = smartDialNameMatcher.matchesNumber(number)
    val matchesNumber = numberMatchPosition != null
    var highlightedNumber: CharSequence = number
    if (numberMatchPosition != null) {
        val spannable = SpannableStringBuilder(number)
        val foregroundSpan = ForegroundColorSpan(branding.colorBrandTint.value)
        spannable.setSpan(foregroundSpan, numberMatchPosition.start, numberMatchPosition.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        highlightedNumber = spannable
    }

    // Returns null only when neither the name nor the number matched.
    return if (!matchesName && !matchesNumber) {
        null
    } else {
        Contact(
            nameForSorting,
            highlightedName,
            highlightedNumber,
            numberLabel,
            avatar,
            presenceStatus
        )
    }
}

/**
 * Works like matchNameOrNumberAndCreateItem, except that the softphone is matched as a name and
 * labelled with the softphone string.
 */
fun matchNameOrSoftphoneAndCreateItem(
    nameForDisplay: CharSequence,
    softphone: String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    nameForSorting: String,
    avatar: Avatar,
    getString: (Int) -> String,
    presenceStatus: EPresenceStatus?
): Contact? {
    val matchesName = smartDialNameMatcher.matchesName(nameForDisplay.toString())
    var highlightedName: CharSequence = nameForDisplay
    if (matchesName) {
        val spannable = SpannableStringBuilder(nameForDisplay)
        smartDialNameMatcher.matchPositions.forEach {
            spannable.setSpan(ForegroundColorSpan(branding.colorBrandTint.value), it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        highlightedName = spannable
    }

    // The softphone goes through matchesName, not matchesNumber, so letters in an address can
    // match.
    val matchesSoftphone = smartDialNameMatcher.matchesName(softphone)
    var highlightedSoftphone: CharSequence = softphone
    if (matchesSoftphone) {
        val spannable = SpannableStringBuilder(softphone)
        // These positions come from the softphone call, because the name's positions were used
        // before it.
        smartDialNameMatcher.matchPositions.forEach {
            spannable.setSpan(ForegroundColorSpan(branding.colorBrandTint.value), it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        highlightedSoftphone = spannable
    }

    return if (!matchesName && !matchesSoftphone) {
        null
    } else {
        // The label is always the softphone string, whichever part matched.
        Contact(nameForSorting, highlightedName, highlightedSoftphone, getString(R.string.tPhoneTypeSoftphone), avatar, presenceStatus)
    }
}
