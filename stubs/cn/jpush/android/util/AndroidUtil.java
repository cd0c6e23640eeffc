// Stand-in for the host push SDK's Android utilities: the name of the current process.
package cn.jpush.android.util;

import android.app.Application;
import android.content.Context;

public class AndroidUtil {

    public static String getCurProcessName(Context context) {
        return Application.getProcessName();
    }
}
