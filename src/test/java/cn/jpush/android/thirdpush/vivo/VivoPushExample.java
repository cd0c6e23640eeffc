package cn.jpush.android.thirdpush.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: plays the host push SDK on a vivo phone with the vendor's push service, for an app that declares
 * its receiver and its JPush app key.
 */
@RunWith(RobolectricTestRunner.class)
public class VivoPushExample {

    /** The app's receiver, as an app declares it in its manifest. */
    public static class AppReceiver extends OpenClientPushMessageReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** A vivo phone with the push service, and the app with its receiver and the given meta-data. */
    static Context host(Bundle metaData) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("vivo");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo service = new PackageInfo();
        service.packageName = "com.vivo.pushservice";
        pm.installPackage(service);
        declareReceiver(context, true);
        pm.getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        return context;
    }

    static void declareReceiver(Context context, boolean enabled) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = AppReceiver.class.getName();
        receiver.packageName = context.getPackageName();
        receiver.enabled = enabled;
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiver);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Bundle metaData = new Bundle();
        metaData.putString("JPUSH_APPKEY", "host-app-key");
        Context context = host(metaData);

        System.out.println("isSupported: " + VivoPushHelper.isSupported(context));
        Bundle extras = new Bundle();
        extras.putString("VIVO_APPKEY", "vivo-app-key");
        extras.putString("VIVO_APPID", "4242");
        VivoPushHelper.register(context, extras);
        VivoPushHelper.fetchRegId(context);
        System.out.println("shouldClearRegId: " + VivoPushHelper.shouldClearRegId(context));
    }
}
