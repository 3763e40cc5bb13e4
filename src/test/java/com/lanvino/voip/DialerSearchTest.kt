/*
 * Checks dialer keypad and text search across XMPP roster vCards, softphone entries and device
 * contacts, with device contacts held back until READ_CONTACTS is granted. ContactsProvider
 * registers under the contacts authority and answers ContactsContract queries from an in-memory
 * SQLite database whose tables the test fills by hand. Result rows are read from the list's
 * laid-out children after idling the main looper. The first highlight span in each text is wrapped
 * in brackets.
 */
package com.lanvino.voip

import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.*
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.XmppApiVCard.*
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host's contacts provider: ContactsContract's tables and columns in SQLite. */
class ContactsProvider : ContentProvider() {
    val db = SQLiteDatabase.create(null)
    override fun onCreate() = true
    /**
     * The URI's last path segment is used as the table name, so a query on .../data reads table
     * data; group-by and having stay null, and every write does nothing.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query(u.lastPathSegment, p, s, a, null, null, o)
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun getType(u: Uri) = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        /** Contact 1, Ann Lee: her mobile number and given name. */
        fun withAnn(): SQLiteDatabase = Robolectric.buildContentProvider(ContactsProvider::class.java).create("com.android.contacts").get().db.apply {
            execSQL("CREATE TABLE contacts(_id, display_name, sort_key, photo_thumb_uri)")
            execSQL("CREATE TABLE data(contact_id, mimetype, data1, data2, data3, display_name)")
            execSQL("INSERT INTO contacts VALUES(1, 'Ann Lee', NULL, NULL), (2, '김민수', NULL, NULL)")
            // data2 = 2 is ContactsContract's mobile phone type, shown as Mobile; contact 2 has no
            // data row until the test adds its phone.
            execSQL("INSERT INTO data VALUES(1, '${Phone.CONTENT_ITEM_TYPE}', '+1 555 0100', 2, NULL, NULL), " +
                    "(1, '${StructuredName.CONTENT_ITEM_TYPE}', 'Ann Lee', 'Ann', 'Lee', NULL)")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DialerSearchTest {
    @Test
    fun keypadSearchesAllSourcesAndFillsNumber() {
        TestApp.awaitStart()
        // Account 0 is skipped and the next two are destructured; their SDK accounts can appear
        // later, hence the wait.
        val xmpp = BriaGraph.accounts.accounts.drop(1)
        TestApp.await { xmpp.all { it.sdkXmppAccount != null } }
        val (alice, bob) = xmpp.map { it.sdkXmppAccount!! }
        alice.addRosterItem("bob@example.com")
        XmppApiVCard.get(bob).publishVCard(VCard("Bob Kent", listOf(PhoneNumber("555 0199", listOf("work"))), null))
        BriaGraph.contactsDB.addSoftphone("1", "ann@x")
        ContactsProvider.withAnn().execSQL("INSERT INTO data VALUES(2, '${Phone.CONTENT_ITEM_TYPE}', '+82 2 1234', 2, NULL, NULL)")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestApp.await { activity.findViewById<View>(R.id.dialer_root) != null }
        val list = activity.findViewById<RecyclerView>(R.id.dialer_screen_recycler)
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.let { t ->
            (t as? Spanned)?.getSpans(0, t.length, ForegroundColorSpan::class.java)?.firstOrNull()
                ?.let { "${StringBuilder(t).insert(t.getSpanEnd(it), "]").insert(t.getSpanStart(it), "[")}" } ?: "$t"
        }
        // Each call idles the main looper for 50 ms; FrameLayout rows are reported as "none" and
        // LinearLayout rows as "ask".
        fun rows() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).let { (0 until list.childCount).map(list::getChildAt) }.map { row ->
            when (row) {
                is FrameLayout -> "none"
                is LinearLayout -> "ask"
                else -> text(row, R.id.t9_item_relative_first_name) + "|" + text(row, R.id.t9_item_relative_last_presence_note)
            }
        }
        fun await(vararg expected: String) = TestApp.await { rows() == expected.toList() }

        // Key 5 matches J, K or L by letter and 5 by digit; before the grant, only the ask row and
        // the roster entry show.
        click(R.id.dialer_key_5)
        await("ask", "Bob [K]ent|Work: [5]55 0199")
        click(R.id.missing_permission_error_state_request_button)
        assertEquals(READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(getApplication()).grantPermissions(READ_CONTACTS)
        // Pausing and resuming after the grant brings in the device contact's number and softphone
        // rows, ahead of the roster entry.
        controller.pause().resume()
        await("Ann [L]ee|Mobile: +1 [5]55 0100", "Ann [L]ee|Softphone: ann@x", "Bob [K]ent|Work: [5]55 0199")

        activity.findViewById<EditText>(R.id.dialer_number_field).setText("김")
        // Non-Latin input matches contact 2's name directly, with no keypad mapping.
        await("[김]민수|Mobile: +82 2 1234")
        activity.findViewById<EditText>(R.id.dialer_number_field).setText("lee")
        await("Ann [Lee]|Mobile: +1 555 0100", "Ann [Lee]|Softphone: ann@x")
        // Picking a result fills the number field with its number, so the list then shows only
        // that number, fully highlighted.
        list.getChildAt(0).performClick()
        await("Ann Lee|Mobile: [+1 555 0100]")
        // A long press on backspace clears the field and leaves no rows, and "#" alone gives the
        // "none" row.
        activity.findViewById<View>(R.id.dialer_backspace).performLongClick()
        await()
        click(R.id.dialer_key_pound)
        await("none")
        ControllerAndSipStackInitializer.destroy()
    }
}
