/*
 * Sends a module's result string to the page for a completionID.
 */
package com.zallelix.xcahost.module;

public interface ModuleCallback {
    void callJsFunc(int completionID, String result);
}
