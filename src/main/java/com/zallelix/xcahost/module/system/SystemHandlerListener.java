/*
 * Host-screen actions, implemented by MainActivity and reached through system calls.
 */
package com.zallelix.xcahost.module.system;

public interface SystemHandlerListener {
    void hideStartscreen();

    void refreshWebView();

    void setRotation(boolean enable);
}
