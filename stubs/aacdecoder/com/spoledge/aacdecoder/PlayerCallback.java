/*
 * Stand-in for the aacdecoder library's PlayerCallback, written for this project: only the
 * callbacks PlayerService implements.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);
}
