/*
 * Binds a remote recording or image file to a list row and shows its download state. updateModel
 * stores the file model, fills in the name and either the size or the duration plus size, and
 * applies the model's stored download state and progress. updateDownloadState later applies live
 * updates only when the given file ID matches the bound model, so an update meant for a file now
 * shown in another row is dropped. setDownloadState maps an integer state to the label, progress
 * bar, divider and download icon.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldavio.lianya.Playback.LuRemoteFileModel;
import com.soldavio.lianya.R;

import object.p2pipcam.utils.LuLog;

public class LuRemoteFileItemViewHolde {

    /**
     * Last state passed to setDownloadState.
     */
    int downloadState;
    public TextView    filenameTextView;
    public TextView    stateTextView;
    public TextView    attrTextView;
    public ImageView   previewImageView;
    public ImageView   downloadImageView;
    public ProgressBar progressBar;
    public View view_split;
    LuRemoteFileModel fileModel;

    private static final String TAG = "LuRemoteFileItem";

    public LuRemoteFileItemViewHolde(View view){

        filenameTextView = (TextView)view.findViewById(R.id.filename_textview);
        stateTextView = (TextView)view.findViewById(R.id.state_textview);
        attrTextView = (TextView)view.findViewById(R.id.attr_textview);
        previewImageView = (ImageView) view.findViewById(R.id.preview_imageview);
        downloadImageView = (ImageView) view.findViewById(R.id.download_imageview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        view_split = (View) view.findViewById(R.id.view_split);
    }

    public void setImageResid(int resid){

        previewImageView.setImageResource(resid);
    }

    public void updateModel(Context context,LuRemoteFileModel model){

        fileModel = model;
        // Both branches show the same preview image. Only non-image files add the duration, so
        // such a row reads duration, a spacer string, then size.
        if (model.isImageFile()){

            setImageResid(R.mipmap.lianya_file_preview);
            attrTextView.setText(model.strFileSize);
        }
        else{
            setImageResid(R.mipmap.lianya_file_preview);
            attrTextView.setText(model.duration + context.getString(R.string.global_chinese_space_2) + model.strFileSize);
        }

        filenameTextView.setText(model.fileName);

        setDownloadState(model.downloadState);
        setProgress(model.downloadProgress);

    }

    /**
     * updateModel must run first because fileModel is read here, and mFileID must not be null
     * because equals is called on it.
     */
    public void updateDownloadState(Context context, int state, int progress,String mFileID){
        if(!mFileID.equals(fileModel.fileID)){
            LuLog.i("TAG","download finished..888");
            return;
        }
        setDownloadState(state);
        setProgress(progress);
    }

    public void setDownloadState(int state){

        downloadState = state;
        // Only state 2 shows the progress bar, and it hides the divider while the bar is shown.
        progressBar.setVisibility(state == 2 ? View.VISIBLE:View.GONE);
        // Reset to visible on every call so a recycled row that last showed state 4 shows its icon
        // again.
        downloadImageView.setVisibility(View.VISIBLE);
        view_split.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
        switch (state){
            // Any state other than 2, 3 or 4 shows the not-downloaded label and clears the icon's
            // selection.
            default:
                stateTextView.setText(R.string.lianya_download_state_not_download);
                downloadImageView.setSelected(false);
                break;
            case 2:
                stateTextView.setText(R.string.lianya_download_state_waiting);
                // falls through: shown like a waiting download
            case 3:
                stateTextView.setText(R.string.lianya_download_state_waiting);
                downloadImageView.setSelected(true);
                break;
            case 4:
                stateTextView.setText(R.string.lianya_download_state_downloaded);
                downloadImageView.setVisibility(View.GONE);
                break;
        }
    }

    public void setProgress(int progress){

        progressBar.setProgress(progress);
    }
}
