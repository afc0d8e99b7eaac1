/*
 * Foreground service for a live voice room. Callers use the static start and stop helpers.
 * onCreate sets up a silent, low-importance notification channel and takes a partial wake lock
 * held without a timeout. Each start command posts an ongoing notification and moves the service
 * to the foreground, with a service type chosen by API level and microphone permission. onDestroy
 * releases the wake lock that onCreate took.
 */
package com.calvizo.ludo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service for live voice rooms. Keeps the room microphone and audio
 *  running in the background and holds a partial wake lock while alive. */
public class RoomCallService extends Service {
  /**
   * The builder uses this channel id too, so the notification lands in the channel made in
   * onCreate.
   */
  private static final String CHANNEL = "wara_room_live";
  /**
   * The id is fixed, so repeated start commands update one notification.
   */
  private static final int NOTIFICATION_ID = 9210;
  private PowerManager.WakeLock wakeLock;

  /**
   * A null context does nothing, and any failure to start is swallowed, so the caller gets no
   * signal.
   */
  public static void start(Context context) {
    if (context == null) return;
    try {
      Intent intent = new Intent(context, RoomCallService.class);
      // From API 26 a service started this way must soon call startForeground, which
      // onStartCommand does through showNotification.
      if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
      else context.startService(intent);
    } catch (Throwable ignored) {
    }
  }

  public static void stop(Context context) {
    if (context == null) return;
    try {
      // Stopping runs onDestroy, which lets go of the wake lock.
      context.stopService(new Intent(context, RoomCallService.class));
    } catch (Throwable ignored) {
    }
  }

  /**
   * Only started, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26.
    if (nm != null && Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Live room", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Keeps the live room microphone and audio running");
      ch.setShowBadge(false);
      ch.setSound(null, null);
      nm.createNotificationChannel(ch);
    }
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      // A partial wake lock keeps the CPU running while the screen is off.
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wara:room-call");
      // Without reference counting, the single release in onDestroy frees the lock.
      wakeLock.setReferenceCounted(false);
      try { wakeLock.acquire(); } catch (Throwable ignored) {}
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    showNotification();
    // If the process is killed, the system does not recreate the service.
    return START_NOT_STICKY;
  }

  private void showNotification() {
    // This can be null, and then the notification has no tap action.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = null;
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // The platform requires PendingIntents to declare mutability from API 31.
      flags |= PendingIntent.FLAG_IMMUTABLE;
      pi = PendingIntent.getActivity(this, 0, launch, flags);
    }
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    builder
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("WaraChat room is live")
        .setContentText("Microphone and room audio continue in the background")
        .setContentIntent(pi)
        .setOngoing(true)
        .setShowWhen(false);
    Notification notification = builder.build();
    if (Build.VERSION.SDK_INT >= 30) {
      int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
      // The microphone type is added only with RECORD_AUDIO granted, because recent platform
      // versions reject startForeground with that type without the permission.
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }
      startForeground(NOTIFICATION_ID, notification, type);
    } else if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  @Override public void onDestroy() {
    // Releases only if held, since the acquire in onCreate may have failed.
    if (wakeLock != null && wakeLock.isHeld()) {
      try { wakeLock.release(); } catch (Throwable ignored) {}
    }
    wakeLock = null;
    super.onDestroy();
  }
}
