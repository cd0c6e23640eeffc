package cn.jpush.android.thirdpush.vivo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class VivoPushManager {

    /**
     * Hex MD5 of the string, or null when it can't be made.
     */
    public static String toHash(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Throwable e) {
            Logger.ww("VivoPushManager", "toHash error:" + e);
            return null;
        }
    }

    /**
     * Hands an action and its extras to the host push SDK.
     */
    public static void doAction(Context context, String action, Bundle extras) {
        JCoreHelper.onPluginAction(context, action, extras);
    }
}
