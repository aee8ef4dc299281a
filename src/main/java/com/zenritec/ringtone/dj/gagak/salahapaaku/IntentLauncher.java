/*
 * Opens system apps for dialling, email, web pages and maps. Each method builds an implicit Intent
 * and starts it. startActivity throws ActivityNotFoundException when nothing handles the Intent. A
 * non-Activity context without FLAG_ACTIVITY_NEW_TASK fails as well.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the system apps that dial, email, browse and show maps.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void dialPhone(Context context, String number) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; fromParts encodes
        // the number.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        // The address goes both into the mailto URI and EXTRA_EMAIL, for mail apps that read only
        // one of them.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * Throws ActivityNotFoundException when no app opens the URL.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showMapAtCoordinates(Context context, String coordinates, String label) {
        // E.g. coordinates "1.5,2.5" and label "Home Base" give
        // "geo:1.5,2.5?q=1.5,2.5(Home%20Base)"; only the label is encoded.
        showMap(context, "geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(label) + ")");
    }

    public static void showMapForAddress(Context context, String address, String label) {
        // A 0,0 centre with a q query asks the map app to search for the encoded address.
        showMap(context, "geo:0,0?q=" + Uri.encode(address));
    }

    private static void showMap(Context context, String geoUri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
    }
}
