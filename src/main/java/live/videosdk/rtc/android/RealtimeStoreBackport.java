/*
 * Declares an empty final class that holds no fields, methods or state.
 */
package live.videosdk.rtc.android;

public final class RealtimeStoreBackport {
}
