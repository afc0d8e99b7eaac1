// Stand-in for R8's LambdaMethod annotation, which a desugared lambda class of the first commit carries.
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface LambdaMethod {
    String holder();
    String method();
    String proto();
}
