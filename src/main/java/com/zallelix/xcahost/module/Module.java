/*
 * Contract for a page-callable module; whatever it throws becomes an error answer.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

public interface Module {
    void callHostFunc(Activity activity, String functionName, String data, int completionID) throws Exception;
}
