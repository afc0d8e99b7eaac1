// Stand-in for R8's SynthesizedClassV2 annotation, which a desugared lambda class of the first commit carries.
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SynthesizedClassV2 {
    int apiLevel();
    int kind();
    String versionHash();
}
