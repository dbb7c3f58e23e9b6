/*
 * Static forwarders, each making one platform call on its argument and returning that call's
 * result, if any, with no added checks or state.
 */
package androidx.activity

import android.content.res.Configuration
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.ActionBarContainer

object ComponentDialogApiModelOutline0 {
    @JvmStatic
    fun getBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Replaces the whole colorMode bit field, so callers must combine any bits they keep.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun invalidateOutline(container: ActionBarContainer) {
        container.invalidateOutline()
    }
}
