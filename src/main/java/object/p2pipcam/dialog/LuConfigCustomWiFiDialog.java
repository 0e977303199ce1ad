/*
 * Builds a dialog for entering Wi-Fi settings for one network and passes the result to a
 * caller-supplied callback. Builder.create inflates the form and fills the title with the SSID. It
 * prefills the password with the value LuDefaultSetting returns for that SSID. It also wires
 * listeners that show or hide the password row, the static-IP fields and the manual
 * SSID/encryption inputs. Pressing connect reads every field, calls willSetWifi once and
 * dismisses; cancel only dismisses. Back and outside taps are disabled, so these two buttons are
 * the only ways to close the dialog.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.soldavio.lianya.R;

import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.LuDefaultSetting;

public class LuConfigCustomWiFiDialog extends Dialog {

    /**
     * Receiver for the connect button, set by Builder.create. It may be null, in which case
     * connect only closes the dialog.
     */
    LuConfigCustomWiFiDialogInterface mInterface;

    public LuConfigCustomWiFiDialog(Context context) {
        super(context);
        // The gravity set here is replaced with CENTER in Builder.create.
        this.getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuConfigCustomWiFiDialog(Context context, int theme) {
        super(context, theme);
        this.getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    /**
     * From this dialog, pos is always -1 and id and num are null. ssid and encrypt are null unless
     * the dialog was created in add mode. ip, mask and gateway are passed even when isDHCP is
     * true, so the receiver must decide whether to use them.
     */
    public interface LuConfigCustomWiFiDialogInterface {
        public void willSetWifi(int pos, String ssid, String pwd, boolean isDHCP, String ip, String mask, String gateway, String encrypt, String id,String num);
    }


    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        private Context m_context;
        /**
         * Labels for the encryption ComboBox. Index 0 is the no-password choice, and picking it
         * hides the password row.
         */
        private String[] mEncryptList = {"WEP-NONE","WEP","WPA-AES","WPA-TKIP","WPA2-AES","WPA2-TKIP"};

        public Builder(Context context) {
            m_context = context;
        }

        /**
         * Create the custom dialog
         */
        public LuConfigCustomWiFiDialog create(String ssid, boolean isAddwifi, LuConfigCustomWiFiDialogInterface itf) {
            // isAddwifi selects the form. With true, the SSID and encryption inputs are shown for
            // a network typed by hand. With false, only the password row is shown, and the ssid
            // argument serves just as the title and the key for the stored password.
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final LuConfigCustomWiFiDialog dialog = new LuConfigCustomWiFiDialog(m_context, R.style.GeneralDialogStyle);
            final View layout = inflater.inflate(R.layout.r_wifi_setting_dialog_layout, null);
            // Full-width, wrap-height form with start and end margins of general_margin_40.
            int margin = (int) m_context.getResources().getDimension(R.dimen.general_margin_40);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(margin);
            params.setMarginStart(margin);
            dialog.setContentView(layout, params);
            // Set straight on the dialog's field; the connect listener reads it only when clicked,
            // so assigning it after setContentView is enough.
            dialog.mInterface = itf;

            final TextView tv_title = (TextView) layout.findViewById(R.id.dialog_title);

            tv_title.setText(ssid);

            layout.findViewById(R.id.wifi_cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ComboBox cb_encrption = (ComboBox)layout.findViewById(R.id.wifi_edit_encrypt);
            cb_encrption.setData(mEncryptList);
            // Position 0 hides the password row; any other position shows it.
            cb_encrption.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
                @Override
                public void onItemClick(int position) {
                      if (position == 0){
                          layout.findViewById(R.id.wifi_pwd_layout).setVisibility(View.GONE);
                      } else {
                          layout.findViewById(R.id.wifi_pwd_layout).setVisibility(View.VISIBLE);
                      }
                }
            });
            // Selects the first encryption label as the initial choice.
            cb_encrption.setCurPos(0);

            if (isAddwifi){
                layout.findViewById(R.id.encrypt_layout).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.ssid_layout).setVisibility(View.VISIBLE);
            }else {
                layout.findViewById(R.id.wifi_pwd_layout).setVisibility(View.VISIBLE);
            }

            final CheckBox cb_dhcp = (CheckBox)layout.findViewById(R.id.dhcp_cb);
            final EditText et_pwd = (EditText)layout.findViewById(R.id.wifi_edit_pwd);
            // Prefills the password that LuDefaultSetting returns for this SSID.
            et_pwd.setText(LuDefaultSetting.getPasswordBySSID(m_context,ssid));
            // DHCP starts checked, and checking it hides the static-IP fields while unchecking
            // shows them. setChecked runs before the listener is attached, so edit_layout keeps
            // the visibility from the layout until the first toggle.
            cb_dhcp.setChecked(true);
            cb_dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked){
                        layout.findViewById(R.id.edit_layout).setVisibility(View.GONE);
                    }else {
                        layout.findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
                    }
                }
            });

            final CheckBox check_box_pwd = (CheckBox) layout.findViewById(R.id.wifi_cbox_show_pwd);
            check_box_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (et_pwd != null) {
                        if (isChecked) {
                            //显示密码
                            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            // Swapping the transformation method can move the cursor, so it is put
                            // back at the end of the text in both branches.
                            et_pwd.setSelection(et_pwd.getText().length());
                        } else {
                            //隐藏密码
                            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            et_pwd.setSelection(et_pwd.getText().length());
                        }
                    }
                }
            });

            layout.findViewById(R.id.wifi_connect_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SSID and encryption are read from the form only in add mode; otherwise they
                    // stay null.
                    String wifi_ssid = null;
                    String wifi_encrpyt = null;
                    if (isAddwifi){
                        wifi_ssid = ((TextView)layout.findViewById(R.id.wifi_ssid_et)).getText().toString();
                        wifi_encrpyt = ((TextView)layout.findViewById(R.id.wifi_edit_encrypt)).getText().toString();
                    }

                    // The password and IP fields are read whatever the mode and DHCP state. An
                    // empty field yields an empty string, not null.
                    String pwd = ((TextView)layout.findViewById(R.id.wifi_edit_pwd)).getText().toString();
                    boolean isDHCP = ((CheckBox)layout.findViewById(R.id.dhcp_cb)).isChecked();
                    String ip_addr =  ((TextView)layout.findViewById(R.id.ip_addr_et)).getText().toString();
                    String netmask = ((TextView)layout.findViewById(R.id.netmask_et)).getText().toString();
                    String gateway = ((TextView)layout.findViewById(R.id.gateway_et)).getText().toString();

                    // The callback runs before the dialog is dismissed.
                    if (dialog.mInterface != null)
                        dialog.mInterface.willSetWifi(-1,wifi_ssid,pwd,isDHCP,ip_addr,netmask,gateway,wifi_encrpyt,null,null);
                    dialog.dismiss();
                }
            });

            // Neither outside taps nor the back key close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Full-width window centred on screen, replacing the RIGHT gravity set in the
            // constructor.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);

            return dialog;
        }

        /**
         * Returns the builder unchanged; the view argument is not used.
         */
        public Builder setContentView(View v) {
            return this;
        }
    }

}
