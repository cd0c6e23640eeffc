// Stand-in for the vivo push SDK's client. The real one talks to the phone's push service; this one only looks
// for the service app and the app's vivo config, and makes the reg id itself.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vivo.push.listener.IPushQueryActionListener;

import java.util.UUID;

/**
 * One process-wide client keeps the config from initialize and the reg id. turnOnPush reports the
 * first failing check, in order: 101 with no service app, 102 without privacy consent, 103 without
 * app id or key. Only a 0 result sets the reg id, a UUID derived from app id and package, so
 * getRegId gives 104 until then.
 */
public class PushClient {

    public static final int CODE_NO_PUSH_SERVICE = 101;
    public static final int CODE_PRIVACY_NOT_AGREED = 102;
    public static final int CODE_NO_APP_CONFIG = 103;
    public static final int CODE_PUSH_NOT_ON = 104;

    private static PushClient sInstance;

    private final Context context;
    private PushConfig config;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True when the vivo push service app is installed.
     */
    public boolean isSupport() {
        try {
            context.getPackageManager().getPackageInfo("com.vivo.pushservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(IPushActionListener listener) {
        int state = 0;
        String appId = readConfig("APP_APPID", "com.vivo.push.app_id");
        if (!isSupport()) {
            state = CODE_NO_PUSH_SERVICE;
        } else if (config == null || !config.agreePrivacyStatement) {
            state = CODE_PRIVACY_NOT_AGREED;
        } else if (appId == null || readConfig("APP_APIKEY", "com.vivo.push.api_key") == null) {
            state = CODE_NO_APP_CONFIG;
        } else {
            regId = UUID.nameUUIDFromBytes((appId + "/" + context.getPackageName()).getBytes()).toString();
        }
        listener.onStateChanged(state);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (regId != null) {
            listener.onSuccess(regId);
        } else {
            listener.onFail(CODE_PUSH_NOT_ON);
        }
    }

    /**
     * The app's config: first the saved prefs, else the manifest meta-data.
     */
    private String readConfig(String prefsKey, String metaDataName) {
        SharedPreferences prefs = context.getSharedPreferences("com.vivo.push_preferences.appconfig_v1",
                Context.MODE_PRIVATE);
        String value = prefs.getString(prefsKey, null);
        if (value != null) {
            return value;
        }
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object found = metaData == null ? null : metaData.get(metaDataName);
            return found == null ? null : String.valueOf(found);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
