/*
 * Shows the status strip for the live view: battery, recording, Wi-Fi signal, mobile signal and
 * alarm icons. Callers pass separate JSON objects for battery, Wi-Fi and mobile network. Each
 * setter reads its keys, falling back to -1 or false when a key is missing or unreadable, and
 * hides the matching icon when no usable value is left. Every setter works only on the child views
 * found in Init.
 */
package com.soldavio.lianya.Liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LuLiveStatusview extends LuBasicView {
    private Context m_context = null;
    /**
     * Container for the battery icon and percentage text; it is shown whenever a battery object is
     * given, even if none of its keys parse.
     */
    RelativeLayout rl_battery;
    private TextView tv_battery;
    private ImageView iv_charge, iv_battery, iv_rec_state, iv_mobile_signal, iv_wifi_signal, iv_alarmed;

    public LuLiveStatusview(Context context) {
        super(context);
        Init(context);
    }

    public LuLiveStatusview(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLiveStatusview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context Context) {
        m_context = Context;
        View view = LayoutInflater.from(m_context).inflate(R.layout.view_live_status, this, true);
        rl_battery = view.findViewById(R.id.rl_battery);
        tv_battery = view.findViewById(R.id.tv_battery);
        iv_charge = view.findViewById(R.id.iv_charge);
        iv_battery = view.findViewById(R.id.iv_battery);
        iv_rec_state = view.findViewById(R.id.iv_rec_state);
        iv_mobile_signal = view.findViewById(R.id.iv_mobile_signal);
        iv_wifi_signal = view.findViewById(R.id.iv_wifi_signal);
        iv_alarmed = view.findViewById(R.id.iv_alarmed);
    }

    public void setRecording(boolean recording) {
        // GONE rather than INVISIBLE, so the icon's space collapses when not recording.
        iv_rec_state.setVisibility(recording ? VISIBLE : GONE);
    }

    /**
     * Reads remain, level, capacity and charging separately, so a failed key loses only that
     * value. For example, remain 750 with capacity 1000 shows the text 75 over the empty-battery
     * image, while level 3 alone shows the third bar image and hides the text.
     */
    public void setBatteryInfo(JSONObject jsonBat) {
        rl_battery.setVisibility(jsonBat != null ? VISIBLE : GONE);
        int remain = -1;
        if (jsonBat != null) {
            try {
                remain = jsonBat.getInt("remain");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int level = -1;
        if (jsonBat != null) {
            try {
                level = jsonBat.getInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int max_capacity = -1;
        if (jsonBat != null) {
            try {
                max_capacity = jsonBat.getInt("capacity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean is_charging = false;
        if (jsonBat != null) {
            try {
                is_charging = jsonBat.getInt("charging") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A known remaining charge with a known capacity is shown as a percentage; otherwise the
        // level picks an icon
        if (remain >= 0 && max_capacity > 0) {
            iv_battery.setImageResource(R.mipmap.lianya_dian_00);
            // Integer division truncates, so 333 of 1000 gives 33; a remain above capacity yields
            // more than 100.
            tv_battery.setText(remain * 100 / max_capacity + "");
            iv_battery.setVisibility(VISIBLE);
            tv_battery.setVisibility(VISIBLE);
        } else if (level >= 0) {
            if (level == 0 ) {
                iv_battery.setImageResource(R.mipmap.lianya_dian_00);
            } else {
                final List<Integer> images = Arrays.asList(
                        R.mipmap.lianya_dian_1, R.mipmap.lianya_dian_2,
                        R.mipmap.lianya_dian_3, R.mipmap.lianya_dian_4,
                        R.mipmap.lianya_dian_5
                );
                // Levels 1 to 5 map to indexes 0 to 4, and any level above 5 clamps to the fifth
                // image.
                iv_battery.setImageResource(images.get(level > 5 ? 4 : level - 1));
            }
            tv_battery.setText("");
            iv_battery.setVisibility(VISIBLE);
            tv_battery.setVisibility(GONE);
        } else {
            iv_battery.setVisibility(GONE);
            tv_battery.setVisibility(GONE);
        }
        // Only a charging value of exactly 1 counts; any other integer, or a missing key, hides
        // the charge icon.
        iv_charge.setVisibility(is_charging ? VISIBLE : GONE);
    }

    public void setWifiInfo(JSONObject jsonWifi) {
        int wifi_signal = -1;
        if (jsonWifi != null) {
            try {
                wifi_signal = jsonWifi.getInt("signal");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int res;
        // Buckets are 20 wide and include their upper bound, so 55 picks the third image and 81 or
        // more picks the fifth. The -1 fallback also lands in the first bucket, but the check
        // below hides it.
        if (wifi_signal <= 20) {
            res = R.mipmap.lianya_wifi_1;
        } else if (wifi_signal <= 40) {
            res = R.mipmap.lianya_wifi_2;
        } else if (wifi_signal <= 60) {
            res = R.mipmap.lianya_wifi_3;
        } else if (wifi_signal <= 80) {
            res = R.mipmap.lianya_wifi_4;
        } else {
            res = R.mipmap.lianya_wifi_5;
        }
        // A negative signal, whether missing or reported, hides the icon, and the image chosen
        // above is then unused.
        if (jsonWifi == null || wifi_signal < 0) {
            iv_wifi_signal.setVisibility(GONE);
        } else {
            iv_wifi_signal.setImageResource(res);
            iv_wifi_signal.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses the same 20-wide bucketing as the Wi-Fi icon, but with the mobile-network images.
     */
    public void setMobileNetInfo(JSONObject jsonPpp) {
        int net_signal = -1;
        if (jsonPpp != null) {
            try {
                net_signal = jsonPpp.getInt("signal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int res;
        if (net_signal <= 20) {
            res = R.mipmap.lianya_4g_1;
        } else if (net_signal <= 40) {
            res = R.mipmap.lianya_4g_2;
        } else if (net_signal <= 60) {
            res = R.mipmap.lianya_4g_3;
        } else if (net_signal <= 80) {
            res = R.mipmap.lianya_4g_4;
        } else {
            res = R.mipmap.lianya_4g_5;
        }
        if (jsonPpp == null || net_signal < 0) {
            iv_mobile_signal.setVisibility(GONE);
        } else {
            iv_mobile_signal.setImageResource(res);
            iv_mobile_signal.setVisibility(VISIBLE);
        }
    }

    public void setAlarmed(boolean alarmed) {
        // Changes the selected state, not visibility, so the icon stays shown either way.
        iv_alarmed.setSelected(alarmed);
    }
}
