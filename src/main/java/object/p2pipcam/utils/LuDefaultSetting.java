/*
 * Static accessors that read and write app settings in one private SharedPreferences file. Every
 * getter reads with a fixed default, and every setter writes through an Editor and commits at
 * once. Saved Wi-Fi passwords are kept as a single JSON object string, keyed by SSID. Generic
 * string and boolean accessors share the same file, so they can reach any of the named keys.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LuDefaultSetting {
    private static final String TAG = "LuDefaultSetting";
    /**
     * Shared by every accessor; mode 0 is Context.MODE_PRIVATE.
     */
    private static String preferenceName = "APPPreference";

    private static String g_isFirstLaunchKey = "g_isFirstLaunchKey";

    public static boolean isFirstLaunch(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);
        // Reads true until setIsFirstLaunch has stored a value.
        return settings.getBoolean(g_isFirstLaunchKey,true);
    }

    public static void setIsFirstLaunch(Context context, boolean isFirstLaunch)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(g_isFirstLaunchKey, isFirstLaunch);
        // commit writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        editor.commit();
    }

    private static String g_configedWifiInfoKey = "g_configedWifiInfoKey";
    /**
     * Returns an empty string for a null SSID, no stored list, an unknown SSID or unparsable JSON.
     */
    public static String getPasswordBySSID(Context context, String ssid)
    {
        if(ssid == null)
            return "";

        String pwd = "";

        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);
        String json = settings.getString(g_configedWifiInfoKey, null);

        if(json != null)
        {
            JSONObject jo = null;

            try {
                jo = new JSONObject(json);
                // Checking has first avoids a JSONException for SSIDs that were never saved.
                if(jo.has(ssid))
                    pwd = jo.getString(ssid);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Only the SSID is logged, not the password.
        LuLog.d(TAG, "ssid = " + ssid);
        return pwd;
    }

    /**
     * Reads the whole JSON object, adds or replaces one entry, and writes the whole object back; a
     * null SSID or password changes nothing.
     */
    public static void setPasswordToSSID(Context context, String ssid, String pwd)
    {
        if(ssid == null || pwd == null)
            return ;

        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);
        String json = settings.getString(g_configedWifiInfoKey, null);

        JSONObject jo = null;

        if(json != null)
        {
            try {
                jo = new JSONObject(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if(jo == null)
        {
            // Nothing stored yet, or the stored list could not be parsed: start a new JSON object.
            jo = new JSONObject();
        }


        try {
            // put replaces any password already stored for this SSID; a stored value that could
            // not be parsed has been replaced by the new object, so its entries are gone.
            jo.put(ssid, pwd);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(g_configedWifiInfoKey, jo.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private static String g_loginStateKey = "g_loginStateKey";
    public static int getLoginState(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        // Reads 0 until a state is stored.
        return settings.getInt(g_loginStateKey, 0);
    }

    public static void setLoginState(Context context, int state)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(g_loginStateKey, state);
        editor.commit();
    }

    private static String g_FCMTokenKey = "g_FCMTokenKey";
    public static String FCMToken(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        // null when no token is stored or after setFCMToken(null) removed it.
        return settings.getString(g_FCMTokenKey, null);
    }

    public static void setFCMToken(Context cxt, String token)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        // A null token removes the key, so the getter returns its null default again.
        if(token == null)
            editor.remove(g_FCMTokenKey);
        else
            editor.putString(g_FCMTokenKey, token);

        editor.commit();
    }

    /**
     * Changing this key string makes every install read the default true again.
     */
    private static String g_needShowPrivacyKey = "g_needShowPrivacyKey_0310";
    public static boolean isNeedShowPrivacy(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        return settings.getBoolean(g_needShowPrivacyKey, true);
    }

    public static void setNeedShowPrivacy(Context cxt, boolean needShow)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(g_needShowPrivacyKey, needShow);

        editor.commit();
    }

    private static String g_latestOperateFileDevidKey = "g_latestOperateFileDevidKey";
    public static String getLastDevFileOperateDevid(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        return settings.getString(g_latestOperateFileDevidKey, null);
    }

    public static void setLastDevFileOperateDevid(Context cxt, String uuid)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        // As with the token, null removes the key rather than storing a value.
        if(uuid == null)
            editor.remove(g_latestOperateFileDevidKey);
        else
            editor.putString(g_latestOperateFileDevidKey, uuid);

        editor.commit();
    }


    private static String g_enableLogcatKey = "g_enableLogcatKey";
    public static boolean isEnableLogcat(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        // Reads false until enabled.
        return settings.getBoolean(g_enableLogcatKey, false);
    }

    public static void setEnableLogcat(Context cxt, boolean enable)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(g_enableLogcatKey, enable);

        editor.commit();
    }



    private static String g_forceTestServerKey = "g_forceTestServerKey";
    public static boolean isForceTestServer(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        // Reads false unless it was set.
        return settings.getBoolean(g_forceTestServerKey, false);
    }

    public static void setForceTestServer(Context cxt, boolean force)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(g_forceTestServerKey, force);

        editor.commit();
    }

    private static String g_loginRegionKey = "g_loginRegionKey";
    public static String getLoginRegion(Context cxt)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        return settings.getString(g_loginRegionKey, null);
    }

    public static void setLoginRegion(Context cxt, String region)
    {
        SharedPreferences settings = cxt.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        // null removes the key, so getLoginRegion returns null again.
        if(region == null)
            editor.remove(g_loginRegionKey);
        else
            editor.putString(g_loginRegionKey, region);

        editor.commit();
    }

    /**
     * Uses the same file as the named settings, so a key equal to one of them reads that setting.
     */
    public static String getStringForKey(final Context context, final String key, final String defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        return settings.getString(key, defaultValue);
    }
    public static void setStringForKey(final Context context, final String key, final String value)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        // SharedPreferences treats putString with a null value as a removal of the key.
        editor.putString(key, value);

        editor.commit();
    }


    /**
     * SharedPreferences.getBoolean throws ClassCastException if the key holds a value of another
     * type.
     */
    public static boolean getBoolForKey(final Context context, final String key, final boolean defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        return settings.getBoolean(key, defaultValue);
    }
    public static void setBoolForKey(final Context context, final String key, final boolean value)
    {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);

        editor.commit();
    }


}
