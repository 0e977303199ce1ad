package object.p2pipcam.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the app's log files as a feedback mail. The phone's mail app does the sending: the files
 * are copied to the cache first, so the originals may be deleted as soon as the mail is handed
 * over, and the copies are attached to a mail the user addresses and sends.
 */
public class lgEmail {
    private static final String TAG = "lgEmail";

    public interface Callback {
        /** isSendOK: the mail with all files was handed to a mail app. */
        void onSendEailCbk(boolean isSendOK);
    }

    /**
     * Works on the calling thread and calls back before returning. A file that cannot be copied
     * fails the whole mail, so no log is lost.
     */
    public void lgSendEmail(Context context, String subject, List<String> files, Callback callback) {
        boolean ok = false;
        try {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            File dir = new File(context.getCacheDir(), "feedback");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            if (files != null) {
                for (String path : files) {
                    File src = new File(path);
                    File copy = new File(dir, src.getName());
                    copyFile(src, copy);
                    uris.add(LuUtil.getFileUriForPath(context, copy.getAbsolutePath()));
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, "App " + LuUtil.getAppVersionName(context)
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, subject);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            ok = true;
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            LuLog.e(TAG, "send mail failed: " + e);
        }
        if (callback != null) {
            callback.onSendEailCbk(ok);
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst, false);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
