// Stand-in for the stats library's @Async marker: it only documents that a method blocks.
package live.videosdk.android.lib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Async {
}
