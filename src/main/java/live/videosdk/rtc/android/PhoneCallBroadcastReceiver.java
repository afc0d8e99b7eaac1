/*
 * Forwards phone call state broadcasts to the shared room client: ringing, off-hook and idle each
 * map to one room client call, which is skipped while no room client exists. Other state values do
 * nothing.
 */
package live.videosdk.rtc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SdkTracer.internal("onReceive: Called " + intent.getStringExtra("state"), ComponentCategory.MEDIA);

    // A switch on a null String throws NullPointerException, so an intent without a "state" extra
    // fails here.
    switch (intent.getStringExtra("state")) {
      case "RINGING":
        if (Singleton.roomClient != null)
          Singleton.roomClient.externalCallRinging();

        break;
      case "OFFHOOK":
        if (Singleton.roomClient != null)
          Singleton.roomClient.externalCallStarted();

        break;
      case "IDLE":
        if (Singleton.roomClient != null)
          Singleton.roomClient.externalCallHangup();

        break;

    }
  }
}
