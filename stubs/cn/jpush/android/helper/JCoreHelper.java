// Stand-in for the host push SDK's core helper: its app key and versions, package info, and the entry that
// receives the plug-in's actions.
package cn.jpush.android.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class JCoreHelper {

    public static String getAppKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("JPUSH_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getJCoreSDKVersionInt() {
        return 100;
    }

    public static int getJPushSDKVersionInt() {
        return 100;
    }

    public static PackageInfo getPackageInfo(Context context, String pkg, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Where the host receives an action from a plug-in: one log line with the action and each extra.
     */
    public static void onPluginAction(Context context, String action, Bundle extras) {
        StringBuilder line = new StringBuilder("received ").append(action);
        for (String key : extras.keySet()) {
            line.append(' ').append(key).append('=').append(extras.get(key));
        }
        Logger.ii("JCoreHelper", line.toString());
    }
}
