// Stand-in for the voice SDK's @Async marker: it only documents that a method blocks and belongs off
// the main thread.
package live.videosdk.rtc.android.lib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Async {
}
