package com.lanvino.voip.ui.main.dialer

import android.content.ContentResolver
import android.content.Context

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.t9.T9ListItem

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
	 * When unset, the user is treated as never having checked "never ask again".
	 */
	var userHasCheckedNeverAskForPermission: ((String) -> Boolean)? = null

	fun filter(searchText: String): List<T9ListItem> {
		// Presence of a contact as known to the SIP buddies
		fun getPresenceForContact(contact: AndroidContact): EPresenceStatus? =
				getPresenceForContact(sipBuddies, contact)

		// blockingFirst blocks the calling thread until the contacts flowable emits its first
		// list. The other sources are read once per call, so each search works on a fresh
		// snapshot.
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
