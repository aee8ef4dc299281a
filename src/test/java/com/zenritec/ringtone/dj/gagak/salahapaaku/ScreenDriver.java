/*
 * Helpers for Robolectric tests of one section screen, reached the way a user reaches it. setUp
 * installs AppHost and mounts external storage. open then builds the start screen, taps the
 * section's row and rebuilds the captured intent as the screen under test. After that it runs the
 * hosted services and advances the main looper so posted work settles. The other helpers act on
 * the screen that open leaves in activity: rows, context menus, the latest dialog and the options
 * menu. The assertions read back what the app wrote, such as app-op modes and the default sound
 * URIs.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of a section screen share: the screen opened from its row on the start screen, with
 * the app's services hosted by AppHost, and driven as a user does (rows, their context menus, dialogs,
 * the options menu).
 */
public abstract class ScreenDriver<A extends Activity> {
    /** Groups of the row context menu entries. */
    static final int RINGTONE = 1;
    /**
     * Matched against MenuItem.getGroupId in chooseFromContextMenu, so each value must equal the
     * group id the screen gives that entry.
     */
    static final int NOTIFICATION = 2;
    static final int ALARM = 3;
    static final int SHARE = 4;
    static final int TRACK_INFO = 6;

    /**
     * Compared with the component of the intent the tap produces, while section is the list
     * position tapped.
     */
    private final Class<A> screen;
    private final int section;
    Application app;
    /**
     * Both this and activity are set only by open, so every test must call open before using a
     * helper or reaching tearDown.
     */
    ActivityController<A> controller;
    A activity;

    /** The screen and its row on the start screen. */
    ScreenDriver(Class<A> screen, int section) {
        this.screen = screen;
        this.section = section;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.install();
        // Reports storage as mounted, so code that checks the external storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Leaves no screen listening and no player running for the next test. */
    @After
    public void tearDown() {
        // Throws NullPointerException if the test never called open, since controller is still
        // null.
        controller.pause().stop().destroy();
        AppHost.audioService.onDestroy();
    }

    /** Taps the section on the start screen and lets the services it starts run. */
    void open(Integer autoPlayTrack) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The section list has no id, so it is reached as the first child of the content view.
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The section index serves as both the clicked position and the item id; the view argument
        // is null.
        sections.performItemClick(null, section, section);
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        // Clearing the recorded launch keeps it from being returned to a test that later checks
        // which activity was started.
        shadowOf(start).clearNextStartedActivities();
        // Fails at once if this section index opens a different screen than the one the driver was
        // built for.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (autoPlayTrack != null) {
            // The extra goes on the captured intent before the screen is built, so the screen
            // already has it in onCreate.
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(screen, intent).setup().visible();
        activity = controller.get();
        // Services started while the screen was created run first, then 50 ms of main-looper time
        // lets their posted callbacks deliver.
        AppHost.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int index) {
        // A RecyclerView binds holders only for positions it lays out, so it scrolls first; an
        // unbound position gives a null holder and a NullPointerException.
        recycler().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The row is drawn as the service's current track, with its play or pause mark. */
    boolean isCurrentRow(int index) {
        return row(index).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Services started by the click are run before the test goes on to check their effects.
        AppHost.runServices();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    void chooseFromContextMenu(int index, int group) {
        // The row's context menu listener fills this builder, and the loop picks the first entry
        // in the group; a group with no entries fails the test.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("No context menu entry of group " + group);
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Menu preparedMenu() {
        // Calling create and then prepare follows the framework's order, so the item states set in
        // onPrepareOptionsMenu are the ones returned.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static View infoDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    static String infoText(View info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    ProgressBar refreshProgress() {
        return findProgress(activity.getWindow().getDecorView().findViewById(R.id.action_bar));
    }

    private static ProgressBar findProgress(View view) {
        // Matches only the exact ProgressBar class, and only if it is shown through all its
        // ancestors. The search is depth-first, so the first match wins; null means none is
        // showing.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = findProgress(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    DataSource assetSource(String path) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            // The key is the asset's start offset, so two assets are told apart by where they
            // begin in the package.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    void setCanWriteSettings(boolean allowed) {
        // A denial is set as MODE_ERRORED rather than MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The sound of the type is set, to a media store entry holding the named track. */
    void assertSoundNamed(int type, String fileName) {
        // The default sound URI for the type is queried for its display name; no matching row
        // fails on moveToFirst.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(fileName, entry.getString(0));
        }
    }
}
