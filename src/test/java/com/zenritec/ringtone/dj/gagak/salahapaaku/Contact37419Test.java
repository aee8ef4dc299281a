/*
 * Drives the Contact37419 screen under Robolectric. Each test gets a freshly set-up activity,
 * clicks a row or picks a menu item, and reads from the activity's shadow the intent it tried to
 * start, so nothing is actually launched. The row tests pin the dial, mail, web and map actions
 * and their data. The visibility test pins which rows show for filled and empty fields. The insert
 * test pins the contact fields handed to the contacts app, and the last test pins the toast shown
 * when no app can take the web link.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Contact37419Test {
    private Contact37419 contact;
    /**
     * Records the activities the screen starts. getNextStartedActivity removes them one at a time
     * in start order, so each call sees only the latest unconsumed intent.
     */
    private ShadowActivity shadow;

    @Before
    public void open() {
        contact = Robolectric.setupActivity(Contact37419.class);
        shadow = shadowOf(contact);
    }

    /**
     * Clicks the row view and returns the intent that click started, or null if it started
     * nothing. Because intents are consumed in order, the four taps in a row each read their own
     * intent.
     */
    private Intent tap(int rowId) {
        contact.findViewById(rowId).performClick();
        return shadow.getNextStartedActivity();
    }

    @Test
    public void eachRowSendsItsIntent() {
        Intent dial = tap(R.id.phone2Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme is stripped off, so the number is checked exactly as given, spaces included.
        assertEquals("+1 555 0101", dial.getData().getSchemeSpecificPart());

        Intent email = tap(R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("studio@example.com", email.getData().getSchemeSpecificPart());

        Intent web = tap(R.id.websiteLayout);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/", web.getDataString());

        // The coordinates come before the address text.
        Intent map = tap(R.id.addressLayout);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        assertEquals(true, map.getDataString().startsWith("geo:40.7128,-74.0060"));
    }

    @Test
    public void emptyFieldHidesItsRow() {
        assertEquals(View.VISIBLE, contact.findViewById(R.id.phone3Layout).getVisibility());
        // The test expects this field to be empty, so its row is gone, while the description
        // separator stays shown.
        assertEquals(View.GONE, contact.findViewById(R.id.phone4Layout).getVisibility());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.descriptionSeparator).getVisibility());
    }

    @Test
    public void addContactSendsTheInsertIntentWithItsFields() {
        // Calls the menu handler directly with a fake item that carries only the id, so the menu
        // never has to be inflated or shown.
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Intent insert = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact Us", insert.getStringExtra(Insert.NAME));
        assertEquals("Contact Us", insert.getStringExtra(Insert.COMPANY));
        // The phone keys form a chain, and each label maps to its type or stays as text.
        assertEquals("+1 555 0100", insert.getStringExtra(Insert.PHONE));
        // The default of -1 makes a missing int extra fail here instead of matching a type
        // constant by chance.
        assertEquals(CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, -1));
        assertEquals("+1 555 0101", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
        assertEquals("+1 555 0102", insert.getStringExtra(Insert.TERTIARY_PHONE));
        assertEquals("Studio line", insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
        assertEquals("studio@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals(CommonDataKinds.Email.TYPE_WORK, insert.getIntExtra(Insert.EMAIL_TYPE, -1));
        assertEquals("12 Example Street\nSpringfield", insert.getStringExtra(Insert.POSTAL));
    }

    @Test
    public void websiteWithNoBrowserShowsAToast() {
        // With activity checks on, Robolectric starts only intents that some installed activity
        // resolves. No activity handles the web link here, so the start fails, nothing is recorded
        // and the screen shows its toast instead.
        shadowOf(contact.getApplication()).checkActivities(true);
        contact.findViewById(R.id.websiteLayout).performClick();
        assertNull(shadow.getNextStartedActivity());
        assertEquals(contact.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }
}
