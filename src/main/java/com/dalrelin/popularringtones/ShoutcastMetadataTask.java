package com.dalrelin.popularringtones;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, /7.html at the stream's host and port, executed with
 * the stream URL. The page holds one comma-separated line: current listeners, server status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title, which may itself
 * hold commas. Any failure hands on ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {
	public interface Listener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	public ShoutcastMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(AudioItem.normalizeUrl(params[0]));
			URL status = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast servers answer the status page only to browsers; others get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastMetadata.empty();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// The line is short; a longer answer is not a status page
					if (isCancelled() || (bytes.size() > 16384)) {
						return ShoutcastMetadata.empty();
					}
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// "<html><body>12,1,40,100,9,128,Artist - Song</body></html>" loses its tags
			String line = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
			String[] fields = line.split(",", 7);
			if (fields.length < 7) {
				return ShoutcastMetadata.empty();
			}
			ShoutcastMetadata metadata = new ShoutcastMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.serverStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		} catch (Exception e) {
			return ShoutcastMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
