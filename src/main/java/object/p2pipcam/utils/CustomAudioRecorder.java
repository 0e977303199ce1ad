/*
 * Records from the microphone and pushes fixed-size PCM chunks to a single listener. StartRecord
 * creates the AudioRecord lazily through initRecord and starts a RecordThread reading from it.
 * StopRecord ends that thread and stops the record but keeps it, so the next StartRecord reuses
 * it; releaseRecord runs StopRecord and then frees the record. The thread and record fields change
 * only under this object's lock, while the thread is joined outside it.
 */
package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture for talk: 8000 Hz, mono, 16-bit PCM, handed to the listener in 20 ms chunks
 * (320 bytes) on a recording thread. The AudioRecord is made on the first StartRecord and kept
 * across StopRecord until releaseRecord.
 */
public class CustomAudioRecorder {

    private static final String TAG = "CustomAudioRecorder";
    private static final int SAMPLE_RATE = 8000;
    /**
     * 320 bytes are 160 samples of 2 bytes each, which is 20 ms at 8000 Hz.
     */
    private static final int CHUNK_BYTES = 320;

    public interface AudioRecordResult {
        /**
         * Called on the recording thread with a new array each time; len bytes are valid.
         */
        void AudioRecordData(byte[] data, int len);
    }

    private final AudioRecordResult mListener;
    private AudioRecord mAudioRecord = null;
    private RecordThread mRecordThread = null;

    public CustomAudioRecorder(AudioRecordResult listener) {
        mListener = listener;
    }

    /**
     * Does nothing while already recording, or when the microphone cannot be opened, for
     * example without RECORD_AUDIO.
     */
    public synchronized void StartRecord() {
        if (mRecordThread != null) {
            return;
        }
        // initRecord runs only when no record is kept. After StopRecord the same AudioRecord is
        // started again.
        if (mAudioRecord == null && !initRecord()) {
            return;
        }
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            LuLog.e(TAG, "startRecording failed: " + e);
            // mRecordThread stays null on this path, so a later StartRecord retries startRecording
            // on the kept record.
            return;
        }
        mRecordThread = new RecordThread(mAudioRecord);
        mRecordThread.start();
    }

    public void StopRecord() {
        RecordThread thread;
        // The field is cleared under the lock, but the join happens outside it. A synchronized
        // StartRecord therefore isn't blocked for the whole join, and a second StopRecord finds
        // null and returns.
        synchronized (this) {
            thread = mRecordThread;
            mRecordThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.isRun = false;
        // When StopRecord is called from the listener on the recording thread, it skips the join,
        // because joining itself would never return. The loop then ends at its next isRun check.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            if (mAudioRecord != null) {
                try {
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                    LuLog.w(TAG, "stop failed: " + e);
                }
            }
        }
    }

    public void releaseRecord() {
        // Stopping first ensures the thread has finished reading before the record is released;
        // this holds unless releaseRecord is called from the recording thread itself.
        StopRecord();
        synchronized (this) {
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    private boolean initRecord() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The floor is four chunks, 1280 bytes or 80 ms. It also replaces the negative error codes
        // getMinBufferSize can return.
        if (minSize < CHUNK_BYTES * 4) {
            minSize = CHUNK_BYTES * 4;
        }
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
        } catch (Exception e) {
            LuLog.e(TAG, "AudioRecord create failed: " + e);
            return false;
        }
        // Creation can succeed yet leave the record uninitialized; it is released here so no
        // half-open record is kept.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            LuLog.e(TAG, "AudioRecord not initialized");
            record.release();
            return false;
        }
        mAudioRecord = record;
        return true;
    }

    class RecordThread extends Thread {

        public volatile boolean isRun = true;
        private final AudioRecord mRecord;

        RecordThread(AudioRecord record) {
            super("CustomAudioRecorder");
            mRecord = record;
        }

        public void run() {
            long startTime = System.nanoTime();
            long readBytes = 0;
            while (isRun) {
                // Each chunk gets a fresh array, so a listener that keeps the previous one never
                // sees it overwritten.
                byte[] buffer = new byte[CHUNK_BYTES];
                int len = mRecord.read(buffer, 0, CHUNK_BYTES);
                // An error code or zero makes the loop wait one chunk period and retry for as long
                // as isRun holds.
                if (len <= 0) {
                    LuLog.w(TAG, "read returned " + len);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                // isRun is checked again so that a chunk read while StopRecord runs is not
                // delivered after the flag was cleared.
                if (isRun && mListener != null) {
                    mListener.AudioRecordData(buffer, len);
                }

                // read() blocks for real input. A source that returns at once never gets ahead of
                // real time: 16000 bytes are one second at 8000 Hz.
                readBytes += len;
                // The audio already delivered is compared with the real time elapsed. For example,
                // 10 chunks are 3200 bytes, or 200 ms of audio; if 5 ms have passed, ahead is 195
                // and the thread sleeps that long.
                long ahead = readBytes * 1000 / (SAMPLE_RATE * 2) - (System.nanoTime() - startTime) / 1000000;
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }
}
