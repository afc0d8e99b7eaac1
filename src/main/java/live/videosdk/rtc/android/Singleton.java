/*
 * Holds process-wide SDK state in static fields: the current room client and store, the joined
 * flag, metrics, room listeners, character handlers and a main-thread Handler. Other classes such
 * as MeetingStateGuard and Participant read these fields directly, and the private constructor
 * prevents creating an instance.
 */
package live.videosdk.rtc.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.android.lib.VideoSDKMetrics;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.lv.RoomStore;

public class Singleton {
  private Singleton() {

  }

  private static VideoSDKMetrics metrics;



  public static VideoSDKMetrics getMetrics() {
    return metrics;
  }

  public static void setMetrics(VideoSDKMetrics metrics) {
    Singleton.metrics = metrics;
  }



  public static RoomClient roomClient;
  public static RoomStore roomStore;
  /**
   * volatile makes a write from one thread visible to reads on other threads, such as
   * MeetingStateGuard's checks.
   */
  public static volatile boolean isUserInMeeting = false;
  /**
   * Copy-on-write, so an error or event loop can iterate while listeners are added or removed.
   * getListeners returns this list itself.
   */
  private static final List<RoomEventListener> listeners = new CopyOnWriteArrayList<>();
  private static final List<CharacterEventHandler> characterEventHandlers = new ArrayList<>();
  private static Handler mMainHandler;

  public static void addRoomEventListener(RoomEventListener roomEventListener) {
    listeners.add(roomEventListener);
  }

  public static void addCharacterEventHandler(CharacterEventHandler characterEventListener) {
    characterEventHandlers.add(characterEventListener);
  }

  public static void removeRoomEventListener(RoomEventListener roomEventListener) {
    listeners.remove(roomEventListener);
  }

  public static List<RoomEventListener> getListeners() {
    return listeners;
  }

  public static List<CharacterEventHandler> getCharacterEventHandlers() {
    return characterEventHandlers;
  }

  public static Handler getMainHandler() {
    // Created on the first call and bound to the main looper, so every runnable posted through it
    // runs on the main thread.
    if (mMainHandler == null) {
      mMainHandler = new Handler(Looper.getMainLooper());
    }
    return mMainHandler;
  }

}
