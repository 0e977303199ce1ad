package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the 16-bit mono PCM chunks queued in a CustomBuffer through an AudioTrack. A thread takes
 * the chunks in order while playing; when the queue is empty it asks the interface for more and
 * polls again 10 ms later.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
    private static final int DEFAULT_SAMPLE_RATE = 8000;

    public interface AudioPlayerInterface {
        /**
         * Called on the player thread each time it finds the buffer empty.
         */
        void needFeedAudioData();
    }

    private final CustomBuffer mBuffer;
    private AudioPlayerInterface mInterface = null;

    private AudioTrack mAudioTrack = null;
    private PlayThread mPlayThread = null;
    private int mSampleRate = DEFAULT_SAMPLE_RATE;
    private volatile boolean isPlaying = false;

    public AudioPlayer(CustomBuffer buffer) {
        mBuffer = buffer;
    }

    public void setInterface(AudioPlayerInterface anInterface) {
        mInterface = anInterface;
    }

    public boolean isAudioPlaying() {
        return isPlaying;
    }

    public void AudioPlayStart() {
        AudioPlayStart(DEFAULT_SAMPLE_RATE);
    }

    /**
     * Starts playback at the given rate, 8000 Hz when it is 0 or less. Starting again at the same
     * rate keeps the running playback; another rate restarts it.
     */
    public void AudioPlayStart(int sampleRate) {
        if (sampleRate <= 0) {
            sampleRate = DEFAULT_SAMPLE_RATE;
        }
        synchronized (this) {
            if (isPlaying && sampleRate == mSampleRate) {
                return;
            }
        }
        AudioPlayStop();

        synchronized (this) {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                // Error codes are negative; fall back to 100 ms of samples.
                minSize = sampleRate * 2 / 10;
            }

            AudioTrack track = null;
            try {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        minSize * 2, AudioTrack.MODE_STREAM);
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    LuLog.e(TAG, "AudioTrack not initialized, rate " + sampleRate);
                    track.release();
                    return;
                }
                track.play();
            } catch (Exception e) {
                LuLog.e(TAG, "AudioTrack start failed: " + e);
                if (track != null) {
                    track.release();
                }
                return;
            }

            mAudioTrack = track;
            mSampleRate = sampleRate;
            isPlaying = true;
            mPlayThread = new PlayThread(track);
            mPlayThread.start();
        }
    }

    /**
     * Stops the thread and releases the track. Queued chunks stay in the buffer; callers clear it.
     */
    public void AudioPlayStop() {
        PlayThread thread;
        AudioTrack track;
        synchronized (this) {
            isPlaying = false;
            thread = mPlayThread;
            track = mAudioTrack;
            mPlayThread = null;
            mAudioTrack = null;
        }
        if (thread != null) {
            thread.isRun = false;
            // Called from needFeedAudioData the thread is not in write(), so it is not joined.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                LuLog.w(TAG, "AudioTrack stop: " + e);
            }
            track.release();
        }
    }

    class PlayThread extends Thread {

        public volatile boolean isRun = true;
        private final AudioTrack mTrack;

        PlayThread(AudioTrack track) {
            super("AudioPlayer");
            mTrack = track;
        }

        public void run() {
            while (isRun) {
                CustomBufferData bufferData = mBuffer.RemoveData();
                if (bufferData == null) {
                    AudioPlayerInterface anInterface = mInterface;
                    if (anInterface != null) {
                        anInterface.needFeedAudioData();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }

                // Chunks without a head, with another start code or without data are skipped.
                if (bufferData.head == null || bufferData.data == null
                        || bufferData.head.startcode != AUDIO_BUFFER_START_CODE) {
                    continue;
                }
                int len = Math.min(bufferData.head.length, bufferData.data.length);
                if (len <= 0) {
                    continue;
                }
                // Blocks until the track has room, which paces the thread to the sample rate.
                mTrack.write(bufferData.data, 0, len);
            }
        }
    }
}
