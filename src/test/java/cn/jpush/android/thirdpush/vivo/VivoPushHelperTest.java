/*
 * Robolectric tests of VivoPushHelper run against the stubbed vivo client and host helper. setUp
 * clears the static state of the helper and of PushClient, then builds a vivo phone whose app has
 * a JPush key, using VivoPushExample.host. Each test then calls the helper and checks its return
 * values, the vendor prefs, or the log lines that the JCoreHelper stub writes for every action
 * handed to the host. Those lines read "received <action> key=value ...", so assertions match on
 * that text.
 */
package cn.jpush.android.thirdpush.vivo;

import static cn.jpush.android.thirdpush.vivo.VivoPushExample.declareReceiver;
import static cn.jpush.android.thirdpush.vivo.VivoPushExample.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.vivo.push.PushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VivoPushHelperTest {

    private Context context;

    @Before
    public void setUp() {
        // Resetting before host() keeps a support answer or a PushClient singleton left by the
        // previous test from deciding this one.
        resetProcess();
        Bundle metaData = new Bundle();
        metaData.putString("JPUSH_APPKEY", "host-key");
        context = host(metaData);
    }

    /** A new process: the plug-in and the vendor client decide again. */
    private static void resetProcess() {
        ReflectionHelpers.setStaticField(VivoPushHelper.class, "sInitialized", false);
        ReflectionHelpers.setStaticField(VivoPushHelper.class, "sSupported", false);
        ReflectionHelpers.setStaticField(VivoPushHelper.class, "sExtras", null);
        ReflectionHelpers.setStaticField(VivoPushHelper.class, "sAppKey", null);
        ReflectionHelpers.setStaticField(VivoPushHelper.class, "sAppId", null);
        // The PushClient stub keeps config and regId on its singleton, so clearing it stops a reg
        // id from one test answering a fetch in another.
        ReflectionHelpers.setStaticField(PushClient.class, "sInstance", null);
    }

    private static Bundle vivoConfig(String key, String id) {
        Bundle extras = new Bundle();
        extras.putString("VIVO_APPKEY", key);
        extras.putString("VIVO_APPID", id);
        return extras;
    }

    /** The lines that the host received, oldest first. */
    private static List<String> received() {
        List<String> lines = new ArrayList<>();
        // Only the JCoreHelper tag is read, and the stub's onPluginAction logs under it, so each
        // item is one action the host received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JCoreHelper")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String lastReceived() {
        List<String> lines = received();
        // With nothing logged this throws, because size 0 makes the index -1.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void isSupportedOnVivoWithServiceAndReceiver() {
        assertTrue(VivoPushHelper.isSupported(context));
    }

    @Test
    public void isNotSupportedWithoutVivoServiceOrEnabledReceiver() {
        // Each block removes one condition in turn: the vivo manufacturer, the push service
        // package, an enabled receiver, and then any declared receiver.
        ShadowBuild.setManufacturer("acme");
        assertFalse(VivoPushHelper.isSupported(context));

        resetProcess();
        ShadowBuild.setManufacturer("VIVO");
        shadowOf(context.getPackageManager()).removePackage("com.vivo.pushservice");
        assertFalse(VivoPushHelper.isSupported(context));

        resetProcess();
        // host() reinstalls the service and an enabled receiver, and declareReceiver(false) then
        // replaces that entry with a disabled one.
        context = host(new Bundle());
        declareReceiver(context, false);
        assertFalse(VivoPushHelper.isSupported(context));

        resetProcess();
        // The disabled receiver from the block above is removed, so the app declares none at all.
        shadowOf(context.getPackageManager()).removeReceiver(
                new ComponentName(context, VivoPushExample.AppReceiver.class));
        assertFalse(VivoPushHelper.isSupported(context));
    }

    @Test
    public void supportIsDecidedOncePerProcessButNotWithoutContext() {
        // A null context gives false without fixing the answer, since the next call still returns
        // true.
        assertFalse(VivoPushHelper.isSupported(null));
        assertTrue(VivoPushHelper.isSupported(context));

        resetProcess();
        // Once "other" decides false, switching back to vivo still gives false: the answer holds
        // until resetProcess.
        ShadowBuild.setManufacturer("other");
        assertFalse(VivoPushHelper.isSupported(context));
        ShadowBuild.setManufacturer("vivo");
        assertFalse(VivoPushHelper.isSupported(context));
    }

    @Test
    public void registerExtrasWinOverMetaDataAndAreSaved() {
        // The manifest and the extras deliberately differ, so the assertions show which source the
        // helper used. The prefs file and keys are the ones PushClient's readConfig checks before
        // meta-data.
        Bundle metaData = new Bundle();
        metaData.putString("com.vivo.push.api_key", "manifest-key");
        metaData.putString("com.vivo.push.app_id", "1");
        context = host(metaData);
        VivoPushHelper.register(context, vivoConfig("extra-key", "2"));

        assertEquals("extra-key", VivoPushHelper.getAppKey(context));
        assertEquals("2", VivoPushHelper.getAppId(context));
        SharedPreferences prefs = context.getSharedPreferences(
                "com.vivo.push_preferences.appconfig_v1", Context.MODE_PRIVATE);
        assertEquals("extra-key", prefs.getString("APP_APIKEY", null));
        assertEquals("2", prefs.getString("APP_APPID", null));
    }

    @Test
    public void numericManifestAppIdReadsAsItsDigits() {
        Bundle metaData = new Bundle();
        metaData.putString("com.vivo.push.api_key", "manifest-key");
        // Stored as an int, this entry gives null from Bundle.getString, so the expected "4242"
        // requires the helper to read it as an object and convert it.
        metaData.putInt("com.vivo.push.app_id", 4242);
        context = host(metaData);

        assertEquals("manifest-key", VivoPushHelper.getAppKey(context));
        assertEquals("4242", VivoPushHelper.getAppId(context));
    }

    @Test
    public void registerPassesOnTheVendorState() {
        VivoPushHelper.register(context, vivoConfig("key", "1"));
        // The stub only reports 0 when the service is installed, privacy was agreed in the config
        // it was given, and both the app id and the key are found.
        assertTrue(lastReceived().startsWith("received action_send_exception code=0 "));

        // Without the service package, the stub's turnOnPush reports 101 ahead of every other
        // check.
        shadowOf(context.getPackageManager()).removePackage("com.vivo.pushservice");
        VivoPushHelper.register(context, vivoConfig("key", "1"));
        assertTrue(lastReceived().contains(" code=" + PushClient.CODE_NO_PUSH_SERVICE + " "));
    }

    @Test
    public void registerWithoutKeyOrIdReportsJ10000() {
        // Exactly one line is logged, so no vendor state line follows the j10000 report.
        VivoPushHelper.register(context, vivoConfig("key", ""));
        assertEquals(1, received().size());
        assertTrue(lastReceived().startsWith("received action_send_exception code=j10000 "));
    }

    @Test
    public void fetchRegIdAfterRegisterSendsTheToken() {
        VivoPushHelper.register(context, vivoConfig("key", "1"));
        VivoPushHelper.fetchRegId(context);

        List<String> lines = received();
        assertTrue(lines.get(1).startsWith("received action_send_exception code=0 "));
        // The token is the stub's 36-character UUID made from "1/<package name>". Platform 5
        // matches the rom_type that reportException sends.
        assertTrue(lines.get(2).matches("received action_register_token token=[-0-9a-f]{36} platform=5"));
    }

    @Test
    public void fetchRegIdBeforeRegisterReportsTheVendorCode() {
        VivoPushHelper.fetchRegId(context);
        // Without register, the stub has no regId and fails with 104.
        assertTrue(lastReceived().contains(" code=" + PushClient.CODE_PUSH_NOT_ON + " "));
    }

    @Test
    public void shouldClearRegIdOnceWhenInputsChange() {
        // The same key twice gives false, and a changed key gives true only on the first call
        // after the change.
        VivoPushHelper.register(context, vivoConfig("key", "1"));
        assertFalse(VivoPushHelper.shouldClearRegId(context));
        assertFalse(VivoPushHelper.shouldClearRegId(context));

        VivoPushHelper.register(context, vivoConfig("new-key", "1"));
        assertTrue(VivoPushHelper.shouldClearRegId(context));
        assertFalse(VivoPushHelper.shouldClearRegId(context));
    }

    @Test
    public void shouldClearRegIdIsFalseWithoutHostAppKey() {
        // Without JPUSH_APPKEY, the JCoreHelper stub returns null for the host key, and a changed
        // vivo key is then never reported.
        context = host(new Bundle());
        VivoPushHelper.register(context, vivoConfig("key", "1"));
        assertFalse(VivoPushHelper.shouldClearRegId(context));
        VivoPushHelper.register(context, vivoConfig("new-key", "1"));
        assertFalse(VivoPushHelper.shouldClearRegId(context));
    }

    @Test
    public void reportExceptionSendsTheCodeAndTheVersions() {
        VivoPushHelper.reportException(context, "42");
        assertEquals(List.of("received action_send_exception code=42 extra="
                + "{\"rom_type\":\"5\",\"plugin_sdk_ver\":\"5.3.1\",\"vendor_sdk_ver\":\"3.0.0.7_488\"}"), received());
    }
}
