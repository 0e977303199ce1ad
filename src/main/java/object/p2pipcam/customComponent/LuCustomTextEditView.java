/*
 * Combines a text field and a tappable right-hand icon in one compound view inflated from
 * view_lu_config_wifi_textedit. setSecret switches the field between masked and plain display and
 * swaps the icon to match, and showPwdAction flips that state. A caller gets a show/hide password
 * toggle by passing a listener that calls showPwdAction to setRightViewClickedListen.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldavio.lianya.R;

/**
 * 右侧图标可控制密码显示
 * */
public class LuCustomTextEditView extends FrameLayout {
    private Context m_context = null;
    private LuCustomTextEditViewCallback mInterface = null;
    private EditText mEditText = null;
    private ImageView mRightImageView = null;
    /**
     * Starts false without touching the field; the field's display follows this flag only after
     * setSecret or showPwdAction has run.
     */
    private boolean mIsSecret = false;
    private boolean mIsSSIDMode = false;

    public LuCustomTextEditView(Context context) {
        super(context);
        init(context,null ,0);
    }

    public LuCustomTextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuCustomTextEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        m_context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_lu_config_wifi_textedit,this, true);
        mEditText = view.findViewById(R.id.ssid_edittext);
        mRightImageView = view.findViewById(R.id.righticon_imageview);
    }

    public void setFocous(boolean focous){
        if(focous){
            mEditText.requestFocus();
        }
        else{
            mEditText.clearFocus();
        }
    }
    public void setSecret(boolean secret){
        mIsSecret = secret;
        // Plain text pairs with the lianya_privacy_close icon and masked text with
        // lianya_privacy_open.
        if(!mIsSecret){
            mEditText.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            mRightImageView.setImageResource(R.mipmap.lianya_privacy_close);
        }
        else {
            mEditText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            mRightImageView.setImageResource(R.mipmap.lianya_privacy_open);
        }
        // Changing the transformation method can reset the cursor, so it is put back at the end of
        // the text and typing continues where it left off.
        CharSequence charSequence = mEditText.getText();
        if (charSequence instanceof Spannable) {
            Spannable spanText = (Spannable) charSequence;
            Selection.setSelection(spanText, charSequence.length());
        }
    }
    public void setInterface(LuCustomTextEditViewCallback mInterface) {
        this.mInterface = mInterface;
    }

    public void setRightIcon(int resId){
        mRightImageView.setImageResource(resId);
    }
    public void showRightIcon(boolean show){
        mRightImageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    public void setRightViewClickedListen(View.OnClickListener listener){
        mRightImageView.setOnClickListener(listener);
    }

    public interface  LuCustomTextEditViewCallback{

    }
    public void setText(String text){
        // Null is shown as an empty field rather than passed to the EditText.
        if (text == null){
            mEditText.setText("");
            return;
        }
        mEditText.setText(text);
    }
    public String getText(){
       // Returns the text exactly as typed, with no trimming.
       return  mEditText.getText().toString();
    }
    public void setHint(String hintText){
        if (hintText == null){
            mEditText.setHint("");
            return;
        }
        mEditText.setHint(hintText);
    }
    public void showPwdAction(){
        // Toggles from the last state set through setSecret; before any call it goes from unmasked
        // to masked.
        setSecret(!mIsSecret);
    }

}
