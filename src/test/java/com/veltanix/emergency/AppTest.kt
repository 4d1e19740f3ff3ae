/*
 * The jobs that one device does alone, driven through MainActivity's own screens: start, help
 * board, emergency info, contacts, my Trust ID and invite links, the offline call toast and
 * settings.
 */
package com.veltanix.emergency

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() creates, starts and resumes the activity, and the controller is recorded before the
     * returned activity is used.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it; idle() }.get()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @After
    fun stop() = started.forEach { it.pause().stop().destroy() }

    @Test
    fun startShowsHomeWithAStableTrustId() {
        val first = start()
        assertEquals(TrustId.fromDeviceId(first.myId), first.myTrustId)
        assertTrue(first.texts().contains("TRUST user ${first.myTrustId.takeLast(4)} · ${first.myTrustId}"))
        assertTrue(first.texts().contains("Searching for nearby TRUST devices…"))
        // The first instance is removed from the list before destroying it, so @After does not
        // destroy it twice; the restart must then read the same stored device id.
        started.removeAt(0).pause().stop().destroy()
        assertEquals(first.myId, start().myId)
    }

    @Test
    fun helpBoardPostsAClampedListingAndPurgesExpiredOnes() {
        val a = start()
        a.click("Help board")
        a.click("Request help")
        (a.all().first { it.tag == "category" } as Spinner).setSelection(4)
        // 500 hours is beyond the range in the hint; the test expects the listing to be stored 168
        // hours ahead, within one minute.
        a.type("hours", "500")
        a.type("area", "Queen St")
        a.type("desc", "Two litres for a baby")
        val before = System.currentTimeMillis()
        a.click("Post")
        assertEquals("Posted ✓", toast())
        val l = a.db.activeListings(before).single()
        assertEquals("Drinking water", l.category)
        assertFalse(l.isOffer)
        assertTrue(l.mine)
        assertTrue(l.expiry - before in 168 * 3600_000L..168 * 3600_000L + 60_000)
        assertTrue(a.texts().contains("REQUEST · Drinking water\nTwo litres for a baby\nQueen St · by me · 168h left"))
        // After posting, the form is closed, so the description field is gone.
        assertNull(a.all().firstOrNull { it.tag == "desc" })

        // A copy whose expiry has already passed; the next render purges it, and being allowed to
        // insert it again proves it was deleted.
        val old = l.copy(id = "old", description = "Gone", expiry = before - 1)
        a.db.insertListing(old)
        a.render()
        assertFalse(a.texts().contains("Gone"))
        assertTrue("purged, so it can be stored again", a.db.insertListing(old))
    }

    @Test
    fun emergencyInfoDialsEachNumberAndShowsTopics() {
        val a = start()
        a.click("Emergency info")
        val c = EmergencyData.CONTACTS[1]
        a.click("${c.label} — ${c.number}")
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:${c.number}", dial.data.toString())
        assertTrue(EmergencyData.TOPICS.all { a.texts().contains(it.title) })
    }

    @Test
    fun contactsRefuseABadTrustIdAddAndDelete() {
        val a = start()
        a.click("Contacts")
        // The test expects this id to be rejected, while the lower-case, space-separated form
        // below is accepted and stored as TRUST-ABCD-EFGH.
        a.type("contactId", "TRUST-ABCD-EFG0")
        a.click("Add contact")
        assertEquals("Not a valid Trust ID", toast())
        assertTrue(a.db.contacts().isEmpty())
        a.type("contactId", "trust abcd efgh")
        a.type("contactName", "Ann")
        a.click("Add contact")
        assertEquals("TRUST-ABCD-EFGH", a.db.contacts().single().trustId)
        assertTrue(a.texts().contains("Ann\nTRUST-ABCD-EFGH"))
        a.click("Delete Ann")
        assertTrue(a.db.contacts().isEmpty())
        assertFalse(a.texts().contains("Ann"))
    }

    @Test
    fun myTrustIdCopiesSharesAndAnInviteLinkAddsTheContact() {
        val a = start()
        a.click("My Trust ID")
        a.click("Copy")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(a.myTrustId, clip.getItemAt(0).text.toString())
        a.click("Share invite")
        val chooser = shadowOf(a).nextStartedActivity
        // The chooser carries the real send intent as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Invite.shareText(a.myTrustId, a.displayName()), send.getStringExtra(Intent.EXTRA_TEXT))

        // A second activity launched from an invite link, which should open on contacts with the
        // contact added.
        val b = start(Intent(Intent.ACTION_VIEW, Uri.parse(Invite.link("TRUST-ABCD-EFGH", "Bo Li"))))
        assertEquals("Bo Li", b.db.contact("TRUST-ABCD-EFGH")?.name)
        assertTrue(b.texts().contains("Bo Li\nTRUST-ABCD-EFGH"))
        // newIntent on the running instance drives onNewIntent, which calls handleInvite.
        started.last().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Invite.link("TRUST-0000", "Bad"))))
        assertEquals("Not a valid Trust ID", toast())
        // An invite carrying the device's own Trust ID is ignored, so the count stays at 1.
        started.last().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Invite.link(b.myTrustId, "Me"))))
        assertEquals(1, b.db.contacts().size)
    }

    @Test
    fun callsOfflineAskForOnlineMode() {
        val a = start()
        // Added straight to the database; online mode is off by default, so the call is refused.
        a.db.upsertContact(Contact("TRUST-ABCD-EFGH", "Ann"))
        a.click("Contacts")
        a.click("Message Ann")
        a.click("Voice call")
        assertEquals("Calls need internet — switch to Online mode.", toast())
        assertNull(a.call)
    }

    @Test
    fun settingsKeepNameLowPowerAndOnlineMode() {
        val a = start()
        a.click("Settings")
        a.type("name", "Zed")
        a.click("Save name")
        assertEquals("Zed", a.displayName())
        a.check("Low power", true)
        assertTrue(a.nearby.lowPower)
        // With no network in the test, turning online mode on should show "no internet" on home.
        a.check("Online mode", true)
        a.click("Back")
        assertTrue(a.texts().contains("Online: no internet"))
        // Restarted to show that the name, low power and online mode all persist.
        started.removeAt(0).pause().stop().destroy()
        val again = start()
        assertTrue(again.texts().contains("Zed · "))
        assertTrue(again.nearby.lowPower)
        assertTrue(again.texts().contains("Online: no internet"))
    }
}
