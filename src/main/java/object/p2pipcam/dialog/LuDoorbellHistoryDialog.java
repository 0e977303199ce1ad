/*
 * Displays one doorbell event from an AlarmLogBean in a rounded dialog: its time and type as text,
 * its captured images in a swipeable pager, and a button that plays or stops the event's recorded
 * audio. Builder.create assembles the view and sizes the window, and the play button toggles
 * playback through playBtnAction. A background reader thread decodes the audio file in chunks into
 * a shared CustomBuffer that AudioPlayer consumes. Once the reader has finished and the player
 * asks for more data, a message to the UI handler stops the player and resets the button.
 * Cancelling the dialog stops any playing audio.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.soldavio.lianya.LocalAlbum.LuLinearLayoutButton;
import com.soldavio.lianya.R;
import com.soldavio.lianya.cloud.LuG711Encoder;
import com.noober.background.drawable.DrawableCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ScreenUtils;

public class LuDoorbellHistoryDialog extends Dialog {
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
    private final static String TAG = "LuDoorbellHistoryDialog";

    public LuDoorbellHistoryDialog(Context context) {
        super(context);
        // Sets only the initial gravity; create() later sets the window gravity to centre.
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuDoorbellHistoryDialog(Context context, int themeResId) {
        super(context, themeResId);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    /**
     * Pager adapter that decodes each image path into an ImageView when its page is created and
     * removes the view when the page is destroyed; no bitmaps are cached.
     */
    static class ImageAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<String> list;
        /**
         * Number of pending getItemPosition calls that should still report POSITION_NONE after a
         * data change.
         */
        private int mChildCount = 0;

        public ImageAdapter(Context context, ArrayList<String> list){
            this.context = context;
            this.list = list;
        }

        @Override
        public void notifyDataSetChanged() {
            // Arms the counter so the next getCount() position queries tell ViewPager every
            // existing page is gone, which forces all pages to be recreated. With 3 images, three
            // calls return POSITION_NONE, then the default applies again.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if ( mChildCount > 0) {
                mChildCount --;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the ImageView itself.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            String imgfile = list.get(position);
            // Decoded on the calling thread at full resolution each time the page is instantiated.
            Bitmap img = BitmapFactory.decodeFile(imgfile);

            if (img == null) {
                return  null;
            }

            ImageView imageView = new ImageView(container.getContext());
            imageView.setImageBitmap(img);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public static class Builder {
        private Context m_context;
        AlarmLogBean msgModel;
        private ExtendedViewPager view_pager;
        private ImageAdapter mAdapter;

        private CustomBuffer AudioBuffer = null;

        private AudioPlayer audioPlayer=null;

        /**
         * Message id sent from the audio callback to stop playback on the handler's thread.
         */
        private static final int g_play_finished_msg = 1;
        boolean isPlaying = false;
        LuDoorbellHistoryDialog mDialog = null;
        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the Builder,
         * normally the UI thread. Button updates requested from the player's callback therefore
         * run there.
         */
        Handler mUIHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == g_play_finished_msg){
                    isPlaying = false;
                    if (audioPlayer!=null && audioPlayer.isAudioPlaying()) {
                        audioPlayer.AudioPlayStop();
                    }

                    mPlayBtn.setSelected(false);
                    mPlayBtn.setTitleText(R.string.doorbell_history_play_audio);
                }

            }
        };

        public Builder(Context context, AlarmLogBean model) {
            m_context = context;
            msgModel = model;
        }

        public Builder setContentView(View v) {
            return this;
        }

        LuLinearLayoutButton mPlayBtn;
        /**
         * Must run before playBtnAction can be triggered, since it assigns mPlayBtn and mDialog.
         * The caller still has to show() the returned dialog.
         */
        public LuDoorbellHistoryDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDialog = new LuDoorbellHistoryDialog(m_context, R.style.GeneralDialogStyle);

            View layout = inflater.inflate(R.layout.lu_doorbell_history_view, null);

            TextView title_textview = ((TextView) layout.findViewById(R.id.title_textview));
            title_textview.setText(msgModel.datetimeStr);

            TextView detail_textview = ((TextView) layout.findViewById(R.id.detail_textview));
            detail_textview.setText(msgModel.typeStrRes());

            mAdapter = new ImageAdapter(m_context,msgModel.doorbellImagePathArr);
            view_pager = (ExtendedViewPager) layout.findViewById(R.id.view_pager);
            view_pager.setAdapter(mAdapter);
            // Always opens on the first image; an empty path list gives an empty pager.
            view_pager.setCurrentItem(0);

            mPlayBtn = (LuLinearLayoutButton)layout.findViewById(R.id.play_btn);
            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playBtnAction();
                }
            });

            float radius = m_context.getResources().getDimension(R.dimen.general_margin_8);
            layout.setBackground(new DrawableCreator.Builder()
                    .setCornersRadius(radius)
                    .setSolidColor(Color.parseColor("#FFFFFFFF"))
                    .build());
            LuUtil.clipToBounds(layout);

            int margin_h_padding = (int)m_context.getResources().getDimension(R.dimen.general_margin_20);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(margin_h_padding);
            params.setMarginStart(margin_h_padding);

            mDialog.setContentView(layout, params);
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.setCancelable(true);
            // A back press or outside touch stops any audio still playing.
            mDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (audioPlayer!=null && audioPlayer.isAudioPlaying()) {
                        audioPlayer.AudioPlayStop();
                    }
                }
            });
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height fits the pager at a 640:480 aspect over the width left after both side
            // margins, plus a fixed general_margin_60. For example, on a 1080 px screen with 60 px
            // margins, (1080 − 120) × 480 / 640 = 720, plus that extra.
            lp.height = (ScreenUtils.getScreenWidth(m_context)-margin_h_padding*2)*480/640+(int)m_context.getResources().getDimension(R.dimen.general_margin_60);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            return mDialog;
        }

        /**
         * Toggles playback. When playing, it clears isPlaying, which also ends the reader loop,
         * and stops the player. Otherwise it checks that the audio file exists, marks the run as
         * playing, lazily creates the buffer and player once, empties leftover data, starts the
         * player and launches a new reader thread.
         */
        void playBtnAction(){
            if (isPlaying){
                isPlaying = false;
                mPlayBtn.setSelected(false);
                mPlayBtn.setTitleText(R.string.doorbell_history_play_audio);
                if (audioPlayer!=null && audioPlayer.isAudioPlaying()) {
                    audioPlayer.AudioPlayStop();
                }
                return;
            }
            // A missing path or missing file only shows a toast; the state and button stay
            // unchanged.
            if (msgModel.doorbellAudioPath == null || !(new File(msgModel.doorbellAudioPath).exists())){
                Toast.makeText(m_context,m_context.getString(R.string.doorbell_history_no_audio),Toast.LENGTH_SHORT).show();
                return;
            }

            // Reset before the new reader starts so the callback cannot end this run because of
            // the previous run's flag.
            isReadFinished = false;
            isPlaying = true;
            mPlayBtn.setSelected(true);
            mPlayBtn.setTitleText(R.string.doorbell_history_play_audio_stop);

            // The buffer and player are created once per Builder and reused across plays. The
            // callback ends a run only after the current reader has set isReadFinished.
            if (audioPlayer == null){
                AudioBuffer = new CustomBuffer();
                audioPlayer = new AudioPlayer(AudioBuffer);
                audioPlayer.setInterface(new AudioPlayer.AudioPlayerInterface() {
                    @Override
                    public void needFeedAudioData() {
                        if (isPlaying && isReadFinished) {
                            mUIHandler.sendEmptyMessage(g_play_finished_msg);
                        }
                    }
                });
            }
            // Drops chunks left from an earlier run so playback starts at the beginning of the
            // file.
            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStart();
            Thread readThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    FileInputStream fileStream = null;
                    try {
                        File file = new File(msgModel.doorbellAudioPath);
                        fileStream = new FileInputStream(file);
                        // Stops when playback is toggled off or when a newer reader has replaced
                        // this one in mReadThread, so an older reader exits once a newer one is
                        // started.
                        while (isPlaying && Thread.currentThread() == mReadThread) {
                            // Each chunk reads up to 320 bytes. dstBuff has three times that
                            // capacity, and only dstLen bytes of it are declared in the head.
                            byte[] buff = new byte[320];
                            int readlen = fileStream.read(buff);
                            if (readlen <=0) {
                                break;
                            }
                            LuLog.i(TAG,"read length "+readlen);
                            byte[] dstBuff = new byte[960];
                            int dstLen = LuG711Encoder.decode(buff, 0, readlen,dstBuff);
                            LuLog.i(TAG,"dstLen "+dstLen);
                            CustomBufferData cbData = new CustomBufferData();
                            CustomBufferHead cHead = new CustomBufferHead();
                            cHead.length = dstLen;
                            cHead.startcode = AUDIO_BUFFER_START_CODE;
                            cbData.head = cHead;
                            cbData.type = 0x15;
                            cbData.data = dstBuff;
                            // Checked again after decoding so a reader replaced mid-chunk does not
                            // push its data into the shared buffer.
                            if (Thread.currentThread() != mReadThread) {
                                break;
                            }
                            AudioBuffer.addData(cbData);
                            try {
                                // A short pause between chunks paces the reader.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileStream!=null){
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                    // Set on every exit path of the current reader, including end of file, read
                    // errors and stop, so the player callback can finish the run.
                    if (Thread.currentThread() == mReadThread) {
                        isReadFinished = true;
                    }
                }
            });
            // Assigned before start() so the new thread's loop condition sees itself as the
            // current reader.
            mReadThread = readThread;
            readThread.start();
        }
        boolean isReadFinished = false;
        /**
         * Declared volatile so reader threads see a replacement made by the UI thread.
         */
        volatile Thread mReadThread = null;

    }
}
