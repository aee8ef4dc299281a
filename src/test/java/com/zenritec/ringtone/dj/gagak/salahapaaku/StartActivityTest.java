/*
 * Checks that the start screen lists six sections, that position 5 is labelled "Contact Us", and
 * that tapping it starts Contact37419.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void listsTheSixSectionsAndOpensTheOneTapped() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The list has no id and is reached as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Contact Us", list.getAdapter().getItem(5));

        shadowOf(list).performItemClick(5);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Contact37419.class.getName(), opened.getComponent().getClassName());
    }
}
