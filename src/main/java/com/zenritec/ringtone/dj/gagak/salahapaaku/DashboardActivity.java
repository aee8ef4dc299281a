package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * A top-level screen: it has no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
