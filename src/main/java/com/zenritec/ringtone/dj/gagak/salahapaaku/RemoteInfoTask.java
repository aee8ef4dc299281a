/*
 * doInBackground builds the status page URL from the stream's address, fetches it with browser
 * headers and short timeouts, and parses it; on failure it returns null after setting errorCode.
 * The error code and the stream uri are kept in fields because the background step hands
 * onPostExecute only its return value.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener stats from its server's 7.html status page. The listener gets
 * the stats; on a failure it first gets the stream's uri with an error code (-1 not a status page,
 * -2 no connection, -3 the server refused the page), then {@link ListenerStats#empty()}.
 */
public class RemoteInfoTask extends ItemInfoTask<String, ListenerStats> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_REFUSED = -3;

    private final Downloader.DownloadListener listener;
    private String streamUri;
    private int errorCode;

    public RemoteInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // getResponseCode sends the request; any status other than 200 counts as refused.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_REFUSED;
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reading stops once 64 KiB have been collected; the chunk read when that
                    // limit is reached is not written.
                    for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A null parse result means the page was fetched but held no readable stats.
                ListenerStats stats = ListenerStats.parse(bytes.toString("UTF-8"));
                if (stats == null) {
                    errorCode = ERROR_BAD_PAGE;
                }
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and timeouts are IOExceptions too, so a bad uri is also
            // reported as a connection error.
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onDownloadError(streamUri, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onDownloadComplete(stats);
    }
}
