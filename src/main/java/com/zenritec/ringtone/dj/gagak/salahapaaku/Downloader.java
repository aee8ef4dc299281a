/*
 * Copies a URI's body into a file while reporting progress. download first rejects HTTP statuses
 * of 400 or more and refused content types, then gives the listener the advertised length. It
 * streams 8 KB reads into dest and asks the listener after each chunk whether to stop. A final
 * report decides success, dest is deleted on failure or cancel, and an HTTP connection is always
 * disconnected.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Downloads a URI to a file. */
public final class Downloader {
	/** Told the size, then the bytes so far about every chunk; returning true cancels. */
	public interface ProgressListener {
		int getChunkSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long size);
	}

	/** Gets the result of a track-info download, or the error (-1 and -3 come with the stream's uri). */
	public interface DownloadListener {
		void onDownloadComplete(ListenerStats stats);

		void onDownloadError(String streamUri, int errorCode);
	}

	private Downloader() {
	}

	/**
	 * Downloads fromUri into dest, sending acceptHeader as Accept. An HTTP error status or a
	 * response of one of the unacceptable MIME types throws before dest is written; a failed or
	 * cancelled download leaves no dest behind. Returns false if the listener cancelled it.
	 */
	public static boolean download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// getResponseCode sends the request; any client or server error status aborts
				// before a file is created.
				if (http.getResponseCode() >= 400) {
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
				}
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				// Parameters are dropped and case is ignored, e.g. "text/html; charset=UTF-8" is
				// checked as "text/html".
				type = type.split(";")[0].trim();
				for (String refused : unacceptableMimeTypes) {
					if (type.equalsIgnoreCase(refused)) {
						throw new IOException("Unacceptable MIME type " + type + ": " + fromUri);
					}
				}
			}
			// getContentLengthLong gives -1 when the length is unknown.
			listener.setTotalBytes(connection.getContentLengthLong());
			try (InputStream in = connection.getInputStream()) {
				OutputStream out = new FileOutputStream(dest);
				boolean done = false;
				try {
					byte[] buffer = new byte[8192];
					long total = 0;
					long nextReport = listener.getChunkSize();
					for (int count; (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
						total += count;
						// With 8192-byte reads and a 10000-byte chunk, reports land at 16384 and
						// then 32768, since each report moves the threshold to total plus a chunk.
						if (total >= nextReport) {
							if (listener.onProgress(total)) {
								return false;
							}
							nextReport = total + listener.getChunkSize();
						}
					}
					// Returning true here still cancels, and the whole file is then deleted.
					done = !listener.onProgress(total);
					return done;
				} finally {
					out.close();
					if (!done) {
						dest.delete();
					}
				}
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
