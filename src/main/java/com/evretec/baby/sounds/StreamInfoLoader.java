/*
 * Runs as a background task: doInBackground turns the stream URL into its server's status page
 * URL, downloads that page with timeouts and parses it with ShoutcastStatus.parse, and
 * onPostExecute hands the resulting status, with the item given to the constructor, to the
 * callbacks.
 */
package com.evretec.baby.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's figures from its server's status page: the stream URL's host and port with
 * "/7.html". A bad or unreachable page gives ShoutcastStatus.empty().
 */
public class StreamInfoLoader extends InfoLoader<String, ShoutcastStatus> {

    /**
     * Used as both the connect and the read timeout, so a silent server ends the task after about
     * ten seconds per phase.
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    private final AsyncStreamInfoTaskCallbacks callbacks;

    public StreamInfoLoader(AsyncStreamInfoTaskCallbacks callbacks, AudioItem item) {
        super(item);
        this.callbacks = callbacks;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Such servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 gives empty() without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastStatus.empty();
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // A cancelled task stops reading and parses only the text read so far.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    text.write(buffer, 0, count);
                }
            }
            return ShoutcastStatus.parse(text.toString("UTF-8"));
        }
        catch (IOException e) {
            e.printStackTrace();
            return ShoutcastStatus.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // Passes null as the third argument.
        callbacks.onPostExecute(item, status, null);
    }
}
