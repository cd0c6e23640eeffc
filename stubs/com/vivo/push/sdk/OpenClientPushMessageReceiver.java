// Stand-in for the vivo push SDK's message receiver: the app declares its subclass in its manifest.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
}
