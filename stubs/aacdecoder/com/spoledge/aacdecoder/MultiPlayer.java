/*
 * Stand-in for the aacdecoder library's MultiPlayer, written for this project: only the members
 * PlayerService uses. It opens the stream on its own thread, asks for ICY metadata and passes each
 * metadata field to the callback.
 * Audio is not decoded to a device: the audio bytes are read and dropped.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {

    private final PlayerCallback callback;
    private Thread thread;
    private volatile HttpURLConnection connection;
    private volatile boolean stopped;

    public MultiPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        stopped = false;
        thread = new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "MultiPlayer");
        thread.start();
    }

    /**
     * Closes the connection and waits for the player thread, so its playerStopped comes before
     * anything a following playAsync reports.
     */
    public synchronized void stop() {
        stopped = true;
        if (connection != null) {
            connection.disconnect();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
    }

    private void play(String url) {
        boolean started = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setRequestProperty("Icy-MetaData", "1");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            if (stopped) {
                return;
            }
            started = true;
            callback.playerStarted();

            int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
            DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            byte[] audio = new byte[metaint > 0 ? metaint : 4096];
            while (!stopped) {
                if (metaint == 0) {
                    if (in.read(audio) < 0) {
                        break;
                    }
                    continue;
                }
                in.readFully(audio);
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                if (meta.length > 0) {
                    parseMetadata(new String(meta, StandardCharsets.UTF_8));
                }
            }
        } catch (EOFException e) {
            // The stream ended.
        } catch (Exception e) {
            if (!stopped) {
                callback.playerException(e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (started) {
                callback.playerStopped(0);
            }
        }
    }

    /**
     * Splits text like StreamTitle='A - B';StreamUrl='...'; (NUL padded) into key/value pairs; a
     * value ends at the next "';", so it may hold " - " and ';'.
     */
    private void parseMetadata(String text) {
        int nul = text.indexOf('\0');
        if (nul >= 0) {
            text = text.substring(0, nul);
        }
        int pos = 0;
        int eq;
        while ((eq = text.indexOf("='", pos)) >= 0) {
            int end = text.indexOf("';", eq + 2);
            if (end < 0) {
                end = text.endsWith("'") ? text.length() - 1 : text.length();
            }
            callback.playerMetadata(text.substring(pos, eq), text.substring(eq + 2, end));
            pos = end + 2;
        }
    }
}
