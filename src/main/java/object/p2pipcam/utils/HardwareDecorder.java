/*
 * Decodes a camera stream of H.264 or H.265 frames with Android MediaCodec straight onto a
 * Surface, and copies the frames to a local recording. In cloud playback it also passes audio to
 * an AudioPlayer. Callers push frames through setVideoData and setAudioData into one shared queue,
 * which a semaphore guards. A feeding thread drains that queue into the codec input, while a
 * second thread, under its own semaphore, pulls decoded output and renders it. The status field
 * gates all of this: init runs first, start launches the threads, pause idles them, stop joins
 * them and frees the codec, and reinit holds both semaphores while it swaps the codec.
 */
package object.p2pipcam.utils;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.soldavio.lianya.DemoApplication;

import calvaza.nativecaller.NativeCaller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class HardwareDecorder {

    /**
     * Action of the ordered broadcast that the feed thread sends, with "count" (queue backlog) and
     * "timestamp" (stream timestamp of the frame just queued) extras.
     */
    public static final String g_updateStreamInfoIntent = "g_updateStreamInfoIntent";
    /**
     * Written as the start code of every audio chunk header placed into AudioBuffer.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
    private static final String TAG = "HardwareDecorder";

    public interface HardwareDecorderInterface {
        public void didDisplayVideo();

    }

    /**
     * Values stored in mVideoType by initMediaDecoder; setVideoData compares each frame's dataType
     * against the stored kind to spot a codec switch.
     */
    public static int VIDEO_AVC = 0x01;
    public static int VIDEO_HEVC = 0x02;

    private int mVideoType = 0;

    /**
     * Static, so every instance shares them. Cloud playback turns on audio playback and timestamp
     * pacing and turns off backlog dropping; camera playback only turns on the broadcast.
     */
    public static boolean isCloudPlayback = false;
    public static boolean isCameraPlayback = false;

    /**
     * Only checked in cloud playback, to decide whether audio is handed to the player.
     */
    public static boolean isOpenedListen = false;  //for cloud playback

    /**
     * Called on the feed thread each time a video frame has been queued into the codec.
     */
    HardwareDecorderInterface mInterface;

    private Surface mSurface;
    private int nVideoWidth;
    private int nVideoHeight;

    /**
     * Pending audio and video in arrival order. Producer threads append and the feed thread
     * removes, each while holding mFeedDecoderThreadSemaphore.
     */
    private ArrayList<VideoBuf> mBufList;
    /**
     * One-permit semaphores used as locks: the first guards mBufList and codec input, the second
     * guards codec output; reinit takes both.
     */
    private Semaphore mFeedDecoderThreadSemaphore;
    private Semaphore mDecodedImageDispatchThreadSemaphore;
    private MediaCodec mediaCodec = null;
    /**
     * Filled only below API 21; newer releases fetch buffers per index instead.
     */
    private ByteBuffer[] inputBuffers, outputBuffers;
    /**
     * Frame counter turned into a presentation time of counter * 100000 microseconds, so frames
     * are spaced 0.1 s apart (the third frame gets 300000).
     */
    private long mTimeStamp = 1;
    private FeedDecoderThread mFeedDecoderThread;
    private DecodedImageDispatchThread mDispatchThread;

    /**
     * Width of the last accepted frame, 0 meaning none yet; a change from a nonzero value rebuilds
     * the codec.
     */
    private int nVideoWidthSaved = 0;

    /**
     * Until a key frame arrives, video is dropped; stop resets this so the next stream waits
     * again.
     */
    private boolean mIFrameFound = false;
    /**
     * Sentinel meaning no video frame was queued on this pass: the queue was empty, the head was
     * audio, or the codec call failed.
     */
    final static long invalidStreamTimestamp  = -110119112;

    private final int DECODER_STATUS_UNINIT = 0;
    private final int DECODER_STATUS_INITED = 1;
    private final int DECODER_STATUS_DECODING = 2;
    private final int DECODER_STATUS_PAUSE = 3;

    /**
     * UNINIT, then INITED after init, then DECODING after start; pause and reinit set PAUSE, start
     * from PAUSE only resumes, and stop returns to UNINIT.
     */
    private int mStatus = DECODER_STATUS_UNINIT;

    /**
     * Used only for cloud pacing: wall-clock time and stream timestamp of the previous queued
     * frame, 0 meaning there is none yet.
     */
    long localLastTimestamp = 0;
    long streamLastTimestamp = 0;

    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;

    /**
     * Frames since the latest video key frame, so a recording can begin at a key frame; guarded by
     * synchronizing on the list itself.
     */
    private ArrayList<VideoBuf> mRecordBufList = new ArrayList<VideoBuf>();
    /**
     * Native recording handle, negative while no recording is active.
     */
    private int mRecordSession = -1;

    /**
     * One queued frame; audio entries leave width, height and timestamp at their defaults.
     */
    class VideoBuf
    {
        public boolean isAudioData = false;
        public byte[]  videobuf;
        public int dataType;
        public int len;
        public int width;
        public int height;

        public long timestamp;
    }

    public void setInterface(HardwareDecorderInterface mIf)
    {
        this.mInterface = mIf;
    }

    /**
     * A null surface makes this a no-op that leaves the status UNINIT, so start also does nothing.
     * The audio player is created only if isCloudPlayback is already set at this point. This must
     * run before any other call, because the others use the queue and semaphores it creates.
     */
    public void init(Surface surface, int width, int height, int dataType) {

        if (null == surface)
            return;


        mBufList = new ArrayList<VideoBuf>();
        mFeedDecoderThreadSemaphore = new Semaphore(1);
        mDecodedImageDispatchThreadSemaphore = new Semaphore(1);

        if (isCloudPlayback) {

            AudioBuffer = new CustomBuffer();
            audioPlayer = new AudioPlayer(AudioBuffer);

        }

        LuLog.e(TAG,"init");

        mSurface = surface;
        initMediaDecoder(dataType);

        mStatus = DECODER_STATUS_INITED;
    }

    /**
     * Setting PAUSE first keeps both threads out of their guarded sections; taking both semaphores
     * then waits for any pass already in progress. The threads keep running, and the status stays
     * PAUSE until start is called.
     */
    public void reinit(int dataType)
    {
        mStatus = DECODER_STATUS_PAUSE;

        try{
            mFeedDecoderThreadSemaphore.acquire();
            mDecodedImageDispatchThreadSemaphore.acquire();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        destroyDecoder();

        mBufList.clear();

        synchronized (mRecordBufList) {
            mRecordBufList.clear();
        }
        initMediaDecoder(dataType);

        mFeedDecoderThreadSemaphore.release();
        mDecodedImageDispatchThreadSemaphore.release();


    }

    public boolean isUninit()
    {
        return mStatus == DECODER_STATUS_UNINIT;
    }

    /**
     * Does nothing before init or while already decoding. From PAUSE it only flips the status, so
     * the running threads resume. From INITED it clears the queues, starts audio if a player
     * exists, and spawns both threads.
     */
    public void start() {
        if(isUninit() || mStatus == DECODER_STATUS_DECODING)
        {
            return;
        }
        if (mStatus == DECODER_STATUS_PAUSE) {
            mStatus = DECODER_STATUS_DECODING;
            return;
        }

        mBufList.clear();
        mRecordBufList.clear();
        mFeedDecoderThread = new FeedDecoderThread();
        mDispatchThread = new DecodedImageDispatchThread();

        if(null != audioPlayer) {

            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStart();

        }

        mFeedDecoderThread.isRun = true;
        mFeedDecoderThread.start();
        mDispatchThread.isRun = true;
        mDispatchThread.start();

        // Set last: the threads loop idle until they see DECODING.
        mStatus = DECODER_STATUS_DECODING;


    }

    /**
     * Clearing both isRun flags first lets each loop exit, and joining them before destroyDecoder
     * means neither thread touches a released codec. Afterwards the status is UNINIT, so start
     * does nothing until init runs again.
     */
    public void stop() {


        LuLog.e(TAG,"destroyDecoder-------------1");

        if (null != mDispatchThread) {
            mDispatchThread.isRun = false;
        }

        if (null != mFeedDecoderThread) {
            mFeedDecoderThread.isRun = false;
        }

        LuLog.e(TAG,"destroyDecoder-------------2");

        if (null != mDispatchThread) {
            try {

                mDispatchThread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LuLog.e(TAG,"destroyDecoder-------------3");


        mDispatchThread = null;
        if (null != mFeedDecoderThread) {
            try {
                mFeedDecoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LuLog.e(TAG,"destroyDecoder");


        mFeedDecoderThread = null;

        destroyDecoder();
        mStatus = DECODER_STATUS_UNINIT;
        localLastTimestamp = 0;
        streamLastTimestamp = 0;
        mIFrameFound = false;

        if(null != audioPlayer) {
            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStop();
        }

        LuLog.e(TAG,"destroyDecoder-------------5");


    }

    /**
     * Threads stay alive but idle, and setVideoData and setAudioData drop input until start
     * resumes.
     */
    public void pause() {
        mStatus = DECODER_STATUS_PAUSE;
    }

    /**
     * Works only if a key frame has been buffered, so the file begins at one. The first buffered
     * frame's dataType picks the mode: 0–9 gives 0, 11–18 gives 1, and 50–89 gives 2 (dataType 55
     * gives mode 2); other types leave mRecordSession unchanged. A valid session first receives
     * all buffered frames. Returns the session, or -1 when nothing is buffered.
     */
    public int startRecord(String filePath)
    {
        int tmpSession = -1;

        synchronized (mRecordBufList) {

            LuLog.i(TAG, "............will start " + filePath);

            if (mRecordBufList.size() > 0) {

                VideoBuf tmpBuf = mRecordBufList.get(0);
                if (tmpBuf.dataType >= 0 && tmpBuf.dataType < 10) {
                    mRecordSession = NativeCaller.IPCNetStartRecordLocalVideo(filePath, 0, 30, 1, 8000, 16, 1);
                } else if (tmpBuf.dataType >= 50 && tmpBuf.dataType < 90) {
                    mRecordSession = NativeCaller.IPCNetStartRecordLocalVideo(filePath, 2, 30, 1, 8000, 16, 1);
                } else if (tmpBuf.dataType >= 11 && tmpBuf.dataType < 19) {
                    mRecordSession = NativeCaller.IPCNetStartRecordLocalVideo(filePath, 1, 30, 1, 8000, 16, 1);
                }

                if (mRecordSession >= 0) {
                    for (int i = 0; i < mRecordBufList.size(); i++) {
                        doWriteRecordData(mRecordBufList.get(i));
                    }
                }

                tmpSession = mRecordSession;
            }
        }

        return tmpSession;
    }

    /**
     * Does nothing when no recording is active; always returns 0.
     */
    public int stopRecord()
    {

        synchronized (mRecordBufList) {
            if(mRecordSession >= 0)
            {
                LuLog.i(TAG, "............will stop");
                NativeCaller.IPCNetFinishLocalRecord(mRecordSession);
                mRecordSession = -1;
                LuLog.i(TAG, "............did stop");
            }
        }

        return 0;
    }



    /**
     * Callers hold the mRecordBufList lock and have checked that mRecordSession is non-negative.
     */
    private void doWriteRecordData(VideoBuf tmpBuf)
    {
        if(tmpBuf.isAudioData)
            NativeCaller.IPCNetPutLocalRecordAudioFrame(mRecordSession, tmpBuf.dataType, tmpBuf.videobuf, tmpBuf.len, tmpBuf.timestamp);
        else

            NativeCaller.IPCNetPutLocalRecordVideoFrame(mRecordSession, tmpBuf.dataType, tmpBuf.videobuf, tmpBuf.len, tmpBuf.timestamp);
    }


    /**
     * Called on the feed thread for every frame taken from the queue. A video key frame resets the
     * buffer to itself, and other frames are kept only once a key frame is present, so the buffer
     * always starts at one. An active recording also gets each frame live.
     */
    private void handleRecordData(VideoBuf vb)
    {

        synchronized (mRecordBufList) {
            if (vb.isAudioData == false && isKeyFrame(vb.dataType,vb.videobuf)) { // I frame, restart the record buffer
                mRecordBufList.clear();
                mRecordBufList.add(vb);
            } else {
                if (mRecordBufList.size() > 0) {
                    mRecordBufList.add(vb);
                }
            }

            if (mRecordSession >= 0) {
                doWriteRecordData(vb);

            }
        }

    }

    /**
     * Dropped unless decoding. It shares the video queue so that audio and video keep their
     * relative order, and it does not wait for a key frame.
     */
    public void setAudioData(String jsonInfo, byte[] data, int dataSize, int dataType)
    {
        if(mStatus != DECODER_STATUS_DECODING)
        {
            return;
        }

        VideoBuf vb = new VideoBuf();
        vb.isAudioData = true;
        vb.videobuf = data;
        vb.dataType = dataType;
        vb.len = dataSize;

        try {
            mFeedDecoderThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mBufList.add(vb);
        mFeedDecoderThreadSemaphore.release();
    }

    /**
     * -1 marks an unknown timestamp; it differs from the sentinel, so the callback and broadcast
     * still fire.
     */
    public void setVideoData(String jsonInfo, byte[] data, int frameType, int dataSize, int nWidth, int nHeight, int dataType)
    {
        setVideoData(jsonInfo, data, frameType, dataSize, nWidth, nHeight, dataType, -1);
    }

    /**
     * Runs on the caller's thread. Frames before the first key frame are dropped. A frame whose
     * dataType crosses 50 relative to the active codec rebuilds it: for example, AVC active and
     * dataType 55 leads to reinit(55), an HEVC decoder, then start to leave PAUSE. A width change
     * from a known nonzero width does the same.
     */
    public void setVideoData(String jsonInfo, byte[] data, int frameType, int dataSize, int nWidth, int nHeight, int dataType, long timestamp)
    {
        if(mStatus != DECODER_STATUS_DECODING) return;

        if(!mIFrameFound) {

            if (!(mIFrameFound = isKeyFrame(dataType,data))) {

                return;
            };
        }


        nVideoWidth = nWidth;
        nVideoHeight = nHeight;

        boolean reinit = false;
        //reinit when the stream switches between HEVC and AVC
        if((mVideoType == VIDEO_HEVC && dataType < 50) || (mVideoType == VIDEO_AVC && dataType >= 50))
        {
            reinit = true;
        }

        if((nVideoWidthSaved != nVideoWidth && nVideoWidthSaved != 0) || reinit)
        {

            reinit(dataType);
            start();
        }

        // Saved after the check, so the next frame is compared with this one.
        nVideoWidthSaved = nVideoWidth;

        VideoBuf vb = new VideoBuf();
        vb.isAudioData = false;
        vb.videobuf = data;
        vb.dataType = dataType;
        vb.len = dataSize;
        vb.width = nWidth;
        vb.height = nHeight;
        vb.timestamp = timestamp;
        try {
            mFeedDecoderThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mBufList.add(vb);
        mFeedDecoderThreadSemaphore.release();
    }

    /**
     * Records mVideoType before configuring. On IOException it returns without configuring,
     * leaving mediaCodec null.
     */
    private void initMediaDecoder(int dataType) {
        try {

            // Only dataType 50 and above selects HEVC. The 640x384 size is fixed, and the max keys
            // allow streams up to 2048x2048.
            if (dataType >= 50) {

                mVideoType = VIDEO_HEVC;
                mediaCodec = MediaCodec.createDecoderByType("video/hevc");
            } else {
                mVideoType = VIDEO_AVC;
                mediaCodec = MediaCodec.createDecoderByType("video/avc");
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        MediaFormat mediaFormat = null;

        if (dataType >= 50)
            mediaFormat = MediaFormat.createVideoFormat("video/hevc", 640, 384);
        else
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 384);


        // Resets the saved width to the latest frame so the size check starts fresh after a
        // rebuild.
        nVideoWidthSaved = nVideoWidth;

        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2048);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 2048);

        // With a Surface attached, decoded frames go straight to it and output buffers need not be
        // read.
        mediaCodec.configure(mediaFormat, mSurface, null, 0);
        mediaCodec.start();
        if (Build.VERSION.SDK_INT < 21) {
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
        }
    }

    /**
     * Tries to queue empty end-of-stream buffers into free input slots, then stops and releases
     * the codec. Each step logs and swallows exceptions, so teardown always reaches the null
     * assignment.
     */
    private void destroyDecoder() {

        LuLog.e(TAG,"mediaCodec:"+mediaCodec);
        if (null != mediaCodec){
            try {
                int index;
                do {
                    index = mediaCodec.dequeueInputBuffer(0);
                    if (index >= 0) {
                        mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                } while(index > 0);
            }catch(Exception e){
                LuLog.w("destroyDecoder ", e.toString());
            }

            inputBuffers = null;
            outputBuffers = null;

            LuLog.e(TAG,"destroyDecoder-------------1");
            try {
                mediaCodec.stop();
                mediaCodec.release();
            }catch(Exception e){
                LuLog.w("destroyDecoder ", e.toString());
            }

            mediaCodec = null;

            LuLog.e(TAG,"mediaCodec.stop();");
        }

    }

    /**
     * Handles only the queue head, once per call, while the caller holds the feed semaphore.
     * Entries with null data are discarded. If the codec has no free input slot, the thread sleeps
     * (10 ms in cloud playback, 100 ms otherwise) with the frame still at the head, and producers
     * block on the semaphore meanwhile.
     */
    private long putBufferToDecoder()
    {
        int tmpSize = mBufList.size();
        long tmpTimstamp = invalidStreamTimestamp;

        if (tmpSize > 0) {

            VideoBuf tmpVb = mBufList.get(0);

            if(tmpVb.videobuf == null){

                mBufList.remove(tmpVb);
                return invalidStreamTimestamp;

            }

            if(!tmpVb.isAudioData) {

                int inputIndex = -1;
                try {
                    inputIndex = mediaCodec.dequeueInputBuffer(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return invalidStreamTimestamp;
                }

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = null;

                    if (Build.VERSION.SDK_INT < 21) {
                        inputBuffer = inputBuffers[inputIndex];
                    } else {
                        inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                    }
                    if (null != inputBuffer) {
                        inputBuffer.clear();

                        inputBuffer.put(tmpVb.videobuf, 0, tmpVb.len);
                    }

                    // Presentation time comes from the internal counter, not from the stream
                    // timestamp.
                    mediaCodec.queueInputBuffer(inputIndex, 0, tmpVb.len,
                            mTimeStamp * 1000000 / 10, 0);
                    mTimeStamp += 1;

                    handleRecordData(tmpVb);

                    mBufList.remove(tmpVb);
                    tmpTimstamp = tmpVb.timestamp;

                } else {

                    try {
                        Thread.sleep(isCloudPlayback ? 10 : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // Live only: a backlog over 50 entries drops entries from the head until a key
                // frame is at the head, or empties the queue if none is found. With 60 entries and
                // a key frame at index 20, 20 are removed and 40 remain; audio entries ahead of it
                // are dropped too.
                if(!isCloudPlayback){

                    if(mBufList.size() > 50)
                    {
                        while(mBufList.size() > 0) //drop frames up to the next key frame
                        {
                            VideoBuf bufItem = mBufList.get(0);
                            if(bufItem != null && bufItem.videobuf != null && isKeyFrame(bufItem.dataType,bufItem.videobuf)){

                                break;
                            }
                            mBufList.remove(bufItem);
                        }

                        LuLog.e(TAG, "mBufList too large,clear it now!!!!!!!!!!!!!!!!");
                    }

                }



            }else{

                /*
                * queue audio for playback
                * */
                if(isCloudPlayback && isOpenedListen){

                    if(audioPlayer != null && audioPlayer.isAudioPlaying()){

                        LuLog.i(TAG, "is audio data....." + tmpVb.len);
                        CustomBufferHead head = new CustomBufferHead();
                        CustomBufferData temp = new CustomBufferData();
                        head.length = tmpVb.len;
                        head.startcode = AUDIO_BUFFER_START_CODE;
                        temp.head = head;
                        temp.type = tmpVb.dataType;
                        temp.data   = tmpVb.videobuf;
                        AudioBuffer.addData(temp);

                    }

                }

                handleRecordData(tmpVb);
                mBufList.remove(tmpVb);
            }
        }

        return tmpTimstamp;
    }

    /**
     * Renders every ready output buffer in one pass by releasing it with render set to true. Any
     * negative index, including the format and buffer-change notices, or any exception ends the
     * pass; the dispatch thread retries 10 ms later.
     */
    private void getBufferToDecoder()
    {
        if (null == mediaCodec)
            return;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (true) {
            int outputIndex = -1;
            try {

                outputIndex = mediaCodec.dequeueOutputBuffer(info, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

            switch (outputIndex) {


                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:

                    LuLog.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    if (Build.VERSION.SDK_INT < 21) {
                        outputBuffers = mediaCodec.getOutputBuffers();
                    }
                        break;
                case  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                    LuLog.d(TAG, "New format " + mediaCodec.getOutputFormat());

                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:

                    break;

                default:

                    if(outputIndex>=0){

                        ByteBuffer buffer;

                        if (Build.VERSION.SDK_INT < 21) {
                            buffer = outputBuffers[outputIndex];
                        } else {
                            buffer = mediaCodec.getOutputBuffer(outputIndex);
                        }

                        // render the decoded frame to the surface
                        mediaCodec.releaseOutputBuffer(outputIndex, true);

                    }

                    break;

            }

            if (outputIndex < 0)
                break;
        }

    }

    /**
     * dataTypes 0x52, 0x37 and 0x45 count as key frames without inspecting the bytes. Otherwise it
     * looks for a start code ending at index 2 or 3 whose next byte has low four bits equal to 7,
     * so the buffer needs at least 5 bytes. For example, 00 00 00 01 67: byte 2 is 0, byte 3 is 1,
     * and 0x67 & 0x0f = 7.
     */
    private boolean isKeyFrame(int dataType,byte[] videobuf){

        if(dataType == 0x52 ||  dataType == 0x37 || dataType == 0x45){

            return true;

        }


        return ((videobuf[2]==1) && ((videobuf[3]&0x0f)==0x07)) || ((videobuf[3]==1) && ((videobuf[4]&0x0f)==0x07));
    }

    /**
     * Feeds one queue entry per pass while decoding. Callback, broadcast and pacing happen after
     * the semaphore is released, so producers are not blocked by them.
     */
    class FeedDecoderThread extends Thread {

        public boolean isRun = true;

        public void run() {

            int mCount = 0;
            long mTimestamp = 0;

            while (isRun) {

                if (mStatus == DECODER_STATUS_DECODING) {

                    try {
                        mFeedDecoderThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mTimestamp = putBufferToDecoder();
                    // Backlog read while still holding the semaphore; it is reported as "count".
                    mCount = mBufList.size();
                    mFeedDecoderThreadSemaphore.release();
                } else {
                    mCount = 0;
                    mTimestamp = invalidStreamTimestamp;
                }

                if(mTimestamp != invalidStreamTimestamp && mInterface != null)
                {

                    mInterface.didDisplayVideo();
                }

                // Cloud pacing, with stream timestamps treated as milliseconds. If the stream
                // advanced 40 since the last frame and 15 ms passed locally, the thread sleeps 25
                // ms. Only gaps of 1–99 ms are slept, so jumps and late frames are not delayed.
                if(isCloudPlayback && mTimestamp != invalidStreamTimestamp)
                {
                    Intent intent = new Intent();
                    intent.setAction(g_updateStreamInfoIntent);
                    intent.putExtra("count", mCount);
                    intent.putExtra("timestamp", mTimestamp);


                    DemoApplication.m_context.sendOrderedBroadcast(intent, null);

                    if(localLastTimestamp!=0&&streamLastTimestamp!=0)
                    {
                        long localDelay = System.currentTimeMillis()-localLastTimestamp;

                        long streamDelay = mTimestamp-streamLastTimestamp;

                        long sleepTime = streamDelay-localDelay;
                        if(sleepTime>0&&sleepTime<100)
                        {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    localLastTimestamp = System.currentTimeMillis();
                    streamLastTimestamp = mTimestamp;

                } else {

                    // Camera playback sends the same broadcast without pacing. This branch,
                    // including cloud passes with no frame, sleeps 1 ms per pass.
                    if (isCameraPlayback && mTimestamp != invalidStreamTimestamp) {

                        Intent intent = new Intent();
                        intent.setAction(g_updateStreamInfoIntent);
                        intent.putExtra("count", mCount);
                        intent.putExtra("timestamp", mTimestamp);
                        DemoApplication.m_context.sendOrderedBroadcast(intent, null);
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            LuLog.e(TAG, "FeedDecoderThread:" + System.currentTimeMillis());
        }
    }

    /**
     * Polls decoder output every 10 ms while decoding, holding its semaphore so reinit cannot swap
     * the codec mid-drain.
     */
    class DecodedImageDispatchThread extends Thread {

        public boolean isRun = true;

        public void run() {

            while (isRun) {

                if (mStatus == DECODER_STATUS_DECODING) {

                    try {
                        mDecodedImageDispatchThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getBufferToDecoder();
                    mDecodedImageDispatchThreadSemaphore.release();


                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }

            LuLog.e(TAG, "DecodedImageDispatchThread:" + System.currentTimeMillis());
        }
    }

}
