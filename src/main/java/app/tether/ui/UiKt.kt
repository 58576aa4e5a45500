@file:JvmName("UiKt")

package app.tether.ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Pad a view for edge-to-edge layouts. The system bar and display cutout
 * insets are added onto the given base padding, and this is re-applied on
 * every insets dispatch.
 */
fun View.padForSystemBars(left: Int, top: Int, right: Int, bottom: Int) {
    setPadding(left, top, right, bottom)
    // Insets are added to the captured base values, not to the current padding, so repeated
    // dispatches never accumulate.
    setOnApplyWindowInsetsListener { v, insets ->
        if (Build.VERSION.SDK_INT >= 30) {
            val b = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            v.setPadding(left + b.left, top + b.top, right + b.right, bottom + b.bottom)
        } else {
            @Suppress("DEPRECATION")
            v.setPadding(
                left + insets.systemWindowInsetLeft,
                top + insets.systemWindowInsetTop,
                right + insets.systemWindowInsetRight,
                bottom + insets.systemWindowInsetBottom,
            )
        }
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Asks for a fresh dispatch in case insets were delivered before the listener was attached.
    requestApplyInsets()
}
