// Stand-in for the host push SDK's store: each key in the host's SharedPreferences.
package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class Sp {

    public static Object get(Context context, Key key) {
        return prefs(context).getString(key.name, key.value);
    }

    public static void set(Context context, Key key) {
        prefs(context).edit().putString(key.name, key.value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cn.jpush.android.cache", Context.MODE_PRIVATE);
    }
}
