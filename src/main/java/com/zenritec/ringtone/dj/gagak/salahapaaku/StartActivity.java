/*
 * Builds the section list from parallel arrays: position i shows TITLES[i] and opens the activity
 * named SECTIONS[i], so both arrays must stay the same length and order. The interstitial is
 * created only in onDelayedAdLoad, so taps made before that open sections without an ad.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's sections and opens the one tapped.
 */
public class StartActivity extends ActionBarListDashboardActivity {
    /**
     * Simple class names joined to the package name, so position 0 opens getPackageName() +
     * ".Audio591478".
     */
    static final String[] SECTIONS = {"Audio591478", "Audio591479", "Audio591482", "Audio591483",
            "Audio591484", "Contact37419"};
    static final int[] TITLES = {R.string.Audio591478_activity_title, R.string.Audio591479_activity_title,
            R.string.Audio591482_activity_title, R.string.Audio591483_activity_title,
            R.string.Audio591484_activity_title, R.string.Contact37419_activity_title};

    /** Shown when a section is opened; the disabled helper when no ad unit id is set. */
    InterstitialHelperBase interstitial;

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        String adUnitId = getString(R.string.admob_interstitial_ad_unit_id);
        // An empty ad unit id gives the no-op helper, so show can be called either way.
        interstitial = adUnitId.isEmpty() ? new NoOpInterstitialHelper() : new AdMobInterstitialHelper(adUnitId);
        interstitial.loadAd(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The section is started before the ad is shown, so the ad appears over the newly opened
        // screen.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SECTIONS[position]));
        if (interstitial != null) {
            interstitial.show(this);
        }
    }
}
