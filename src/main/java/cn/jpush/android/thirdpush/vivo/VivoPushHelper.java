/*
 * Connects the app to vivo's push service and passes the registration token and status codes to
 * VivoPushManager. init decides once, from the device maker and the vivo client, whether vivo push
 * is usable. register reads the vivo app key and app id from the extras bundle or the manifest
 * meta-data, turns push on, and reports each state code. fetchRegId asks the vivo client for the
 * token and forwards it through sendRegisterToken. All state lives in static fields, so calls from
 * any thread or component share one result.
 */
package cn.jpush.android.thirdpush.vivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class VivoPushHelper {

    private static String sAppKey;
    private static String sAppId;

    /**
     * Set only after a check finishes, so a failed check is not cached and the next call runs it
     * again.
     */
    private static boolean sInitialized = false;
    private static boolean sSupported = false;
    /**
     * Extras from the most recent register call; loadConfig reads these before the manifest.
     */
    private static Bundle sExtras = null;

    public static void init(Context context) {
        if (sInitialized) {
            return;
        }

        if (context == null) {
            Logger.d("VivoPushHelper", "context is null");
            return;
        }
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww("VivoPushHelper", "get MANUFACTURER failed - error:" + e);
        }
        // Short-circuit order matters: vivo classes are only touched on devices whose maker is
        // "VIVO" in any case. A null MANUFACTURER makes equalsIgnoreCase return false.
        if ("VIVO".equalsIgnoreCase(manufacturer) && checkVivoSupport(context)) {
            sSupported = true;
        }
        Logger.kd("VivoPushHelper", (sSupported ? "support " : "not support ") + "VIVO");
        sInitialized = true;
    }

    /**
     * On a vivo device whose project lacks the vivo jar, this throws instead of returning false.
     * The exception passes out of init, isSupported and register, because register calls init
     * outside its try block.
     */
    private static boolean checkVivoSupport(Context context) {
        try {
            if (PushClient.getInstance(context).isSupport()) {
                return hasPushReceiver(context);
            }
            Logger.kd("VivoPushHelper", "should not Use Vivo Push");
            return false;
        } catch (Throwable e) {
            Logger.ke("VivoPushHelper", "Please check *.jar files your project depends on, can't load " +
                    "class - com.vivo.push.PushClient \nerror:" + e);
            throw new RuntimeException("Please check *.jar files your project depends on.", e);
        }
    }

    /**
     * Support also requires a manifest receiver that extends OpenClientPushMessageReceiver and is
     * enabled; without one, messages could not be delivered.
     */
    private static boolean hasPushReceiver(Context context) {
        ActivityInfo info = getReceiver(context, context.getPackageName(), OpenClientPushMessageReceiver.class);
        if (info != null) {
            Logger.d("VivoPushHelper", "found receiver:" + info.name);
            return true;
        }
        Logger.ww("VivoPushHelper", "AndroidManifest.xml missing receiver extends vivo's OpenClientPushMessageReceiver");
        return false;
    }

    public static String getSdkVersion(Context context) {
        return "3.0.0.7_488";
    }

    public static boolean isSupported(Context context) {
        init(context);
        return sSupported;
    }

    /**
     * Same value as the rom_type that reportException sends, and the platform byte attached to the
     * token.
     */
    public static byte getPlatform(Context context) {
        return 5;
    }

    public static void register(final Context context, Bundle extras) {
        init(context);
        try {
            // Stored before loadConfig so that values passed in here take priority over the
            // manifest.
            sExtras = extras;
            loadConfig(context);
            String vivoAppKey = getAppKey(context);
            String vivoAppId = getAppId(context);
            Logger.d("VivoPushHelper", "vivoAppKey:" + vivoAppKey + ",vivoAppId:" + vivoAppId);
            // Push is never turned on without both values; "j10000" is reported so the missing
            // config shows up in the exception channel.
            if (TextUtils.isEmpty(vivoAppKey) || TextUtils.isEmpty(vivoAppId)) {
                reportException(context, "j10000");
                Logger.ke("VivoPushHelper", "vivo sdk appkey or appid was empty,please check your manifest config");
                return;
            }
            // The vivo client is initialized with privacy consent already set to true before
            // turnOnPush is called.
            PushConfig config = new PushConfig.Builder().agreePrivacyStatement(true).build();
            PushClient.getInstance(context).initialize(config);
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int i) {
                    Logger.kd("VivoPushHelper", "register state:" + i);
                    // The listener may run in any process of the app, and only the main process
                    // reports the state code.
                    if (isMainProcess(context)) {
                        reportException(context, String.valueOf(i));
                    }
                }
            });

        } catch (Throwable e) {
            reportException(context, "j10001");
            Logger.ee("VivoPushHelper", "register error#", e);
        }
    }

    /**
     * Looks up the current process name through reflection. Passing clazz as the receiver works
     * because getCurProcessName is invoked as a static method. Any failure returns true, so
     * reporting still happens.
     */
    private static boolean isMainProcess(Context context) {
        try {
            Class<?>[] paramTypes = {Context.class};
            Object[] params = {context};
            Class clazz = Class.forName("cn.jpush.android.util.AndroidUtil");
            Method getCurProcessNameMethod = clazz.getDeclaredMethod("getCurProcessName", paramTypes);
            String curProc = (String) getCurProcessNameMethod.invoke(clazz, params);
            return TextUtils.equals(curProc, context.getPackageName());
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * 获取VIVO平台的 app key
     *
     * @param context Context
     * @return App key
     */
    public static String getAppKey(Context context) {
        // Lazy load: when register has just filled sAppKey, loadConfig does not run a second time.
        if (TextUtils.isEmpty(sAppKey)) {
            loadConfig(context);
        }
        return sAppKey;
    }

    /**
     * 获取VIVO平台的 app id
     *
     * @param context Context
     * @return App id
     */
    public static String getAppId(Context context) {
        if (TextUtils.isEmpty(sAppId)) {
            loadConfig(context);
        }
        return sAppId;
    }

    /**
     * 将合法的 appkey 配置放到缓存中
     *
     * @param context Context
     */
    private static void saveConfigToPrefs(Context context) {
        // A pair with one value missing is never written, so the vivo prefs file always holds a
        // full pair. apply writes in the background.
        if (TextUtils.isEmpty(sAppKey) || TextUtils.isEmpty(sAppId)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("com.vivo.push_preferences.appconfig_v1",
                Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("APP_APIKEY", sAppKey);
                editor.putString("APP_APPID", sAppId);
                editor.apply();
                Logger.d("VivoPushHelper", "update appkey config success");
            }
        }
    }

    /**
     * 加载 appkey 配置
     *
     * @param context Context
     */
    private static void loadConfig(final Context context) {
        if (null == context) {
            Logger.w("VivoPushHelper", "context was null");
            return;
        }

        try {
            // Extras win only when they hold both values. With one missing, the code falls through
            // and overwrites both fields from the manifest.
            if (null != sExtras) {
                //优先从配置中获取
                sAppKey = sExtras.getString("VIVO_APPKEY");
                sAppId = sExtras.getString("VIVO_APPID");
                if (!TextUtils.isEmpty(sAppKey) && !TextUtils.isEmpty(sAppId)) {
                    Logger.d("VivoPushHelper", "use config data, appkey: " + sAppKey + ", appid: " + sAppId);
                    // Only values from extras are copied into vivo's prefs; values from the
                    // manifest are not.
                    saveConfigToPrefs(context);
                    return;
                }
            }

            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null == applicationInfo) {
                Logger.w("VivoPushHelper", "metadata: Can not get metaData from ApplicationInfo");
                return;
            }
            final Bundle metaData = applicationInfo.metaData;
            if (null == metaData) {
                Logger.d("VivoPushHelper", "NO meta data defined in manifest.");
                return;
            }


            sAppKey = metaData.getString("com.vivo.push.api_key");
            // Read as Object because a numeric meta-data value is stored as an Integer, not a
            // String. For example, app_id 12345 becomes Integer 12345 and then "12345".
            final Object appIdObj = metaData.get("com.vivo.push.app_id");
            if (null != appIdObj) {
                sAppId = String.valueOf(appIdObj);
            } else {
                sAppId = null;
            }

            // Empty strings are turned into null, so callers only need to check TextUtils.isEmpty.
            if (TextUtils.isEmpty(sAppKey)) {
                Logger.w("VivoPushHelper", "metadata: com.vivo.push.api_key" + " - not defined in manifest");
                sAppKey = null;
            }

            if (TextUtils.isEmpty(sAppId)) {
                Logger.w("VivoPushHelper", "metadata: com.vivo.push.app_id" + " - not defined in manifest");
                sAppId = null;
            }
        } catch (Throwable throwable) {
            // On failure the fields keep whatever was assigned before the throw, for example
            // extras values that were only half present.
            Logger.w("VivoPushHelper", "load plugin sdk config info error:" + throwable);
        }
        Logger.kd("VivoPushHelper", "com.vivo.push.api_key value:" + sAppKey);
        Logger.kd("VivoPushHelper", "com.vivo.push.app_id value:" + sAppId);
    }

    /**
     * 是否需要清除厂商通道的token
     *
     * @param context Context
     * @return 是否需要清除
     */
    public static boolean shouldClearRegId(Context context) {
        String vAppKey = getAppKey(context);
        String vAppid = VivoPushHelper.getAppId(context);
        if (TextUtils.isEmpty(vAppid) || TextUtils.isEmpty(vAppKey)) {
            Logger.ii("VivoPushHelper", "VIVOappkey or appid is empty,need not clear plugin rid");
            return false;
        }

        String jAppKey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(jAppKey)) {
            Logger.ii("VivoPushHelper", "jpush appkey is empty,need not clear plugin rid");
            return false;
        }

        String cachedFlag = (String) Sp.get(context, Key.ThirdPush_ClearFlag());
        // The flag is a hash of both vivo values, the JPush app key and both SDK version numbers.
        // A change in any of them gives a new flag and clears the token once.
        String flag = VivoPushManager.toHash(vAppKey + vAppid + jAppKey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
        // The first run only records the flag and returns false. Later, a differing flag is stored
        // and gives true, so the next call with the same inputs returns false. An empty hash gives
        // true without being stored.
        if (TextUtils.isEmpty(cachedFlag)) {// 首次获取到flag
            Sp.set(context, Key.ThirdPush_ClearFlag().set(flag));
            return false;
        } else {//不是首次，判断是否需要清除通道token
            if (TextUtils.isEmpty(flag)) {
                return true;
            }
            if (!TextUtils.equals(cachedFlag, flag)) {
                Sp.set(context, Key.ThirdPush_ClearFlag().set(flag));
                return true;
            }
        }
        return false;
    }

    /**
     * 获取厂商token
     *
     * @param context Context
     */
    public static String fetchRegId(Context context) {
        String regid = null;
        try {
            // The callbacks keep the application context, not the caller's context.
            final Context appContext = context.getApplicationContext();
            // The token arrives asynchronously through this listener and is forwarded by
            // sendRegisterToken. The regid this method returns is never assigned, so it stays
            // null.
            PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(Object obj) {
                    onRegIdSuccess((String) obj);
                }

                @Override
                public void onFail(Object obj) {
                    onRegIdFailed((Integer) obj);
                }

                // Success is reported as code "0" before the token is forwarded.
                public void onRegIdSuccess(String s) {
                    VivoPushHelper.reportException(appContext, "0");
                    Logger.kd("VivoPushHelper", "getRegId Vivo success token:" + s);
                    sendRegisterToken(s, appContext);
                }

                public void onRegIdFailed(Integer code) {
                    VivoPushHelper.reportException(appContext, code + "");
                    Logger.kd("VivoPushHelper", "getRegId Vivo failed code=" + code);
                }
            });

            Logger.kd("VivoPushHelper", "VIVO regId:" + regid);
        } catch (Throwable e) {
            Logger.kw("VivoPushHelper", "get Token error#" + e);
        }
        return regid;
    }

    /**
     * Packs the token together with the platform byte, so the receiver of the action knows which
     * vendor channel the token belongs to.
     */
    public static void sendRegisterToken(String token, Context ctx) {
        Bundle bd = new Bundle();
        bd.putString("token", token);
        bd.putByte("platform", getPlatform(ctx));
        VivoPushManager.doAction(ctx, "action_register_token", bd);
    }

    private static ActivityInfo getReceiver(Context ctx, String appPkg, Class<? extends BroadcastReceiver> cls) {
        if (ctx == null || TextUtils.isEmpty(appPkg) || cls == null) {
            Logger.w("VivoPushHelper", "Action - hasComponent, invalid param, context:" + ctx + ",packageName:"
                    + appPkg + ",cls:" + cls);
            return null;
        }

        ActivityInfo[] receivers = null;
        try {
            // Asks only for receivers. A null package or an empty list means no receiver can
            // match.
            PackageInfo pi = JCoreHelper.getPackageInfo(ctx, appPkg, PackageManager.GET_RECEIVERS);
            if (pi == null || pi.receivers == null || pi.receivers.length == 0) {
                return null;
            }
            receivers = pi.receivers;
        } catch (Throwable e) {
            Logger.ww("VivoPushHelper", "getReceiver error:" + e);
        }

        if (receivers == null || receivers.length == 0) { // unlikely to happen
            return null;
        }

        for (ActivityInfo ai : receivers) {
            try {
                // Each class is loaded without static initialization, through the loader of cls.
                // Receivers whose class cannot be loaded are skipped. The first enabled subclass
                // found is returned.
                if (cls.isAssignableFrom(Class.forName(ai.name, false, cls.getClassLoader())) && ai.enabled) {
                    return ai;
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }


    /**
     * Builds a payload holding the code plus a JSON string with the ROM type, plugin version and
     * vendor SDK version. All errors are swallowed, so reporting never breaks the caller.
     */
    public static void reportException(Context context, String code) {
        try {
            Bundle extras = new Bundle();
            extras.putString("code", code);
            JSONObject extra = new JSONObject();
            extra.put("rom_type", String.valueOf(5));
            extra.put("plugin_sdk_ver", "5.3.1");
            extra.put("vendor_sdk_ver", getSdkVersion(context));
            extras.putString("extra", extra.toString());
            VivoPushManager.doAction(context, "action_send_exception", extras);
        } catch (Throwable e) {
        }
    }
}
