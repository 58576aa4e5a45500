package app.tether.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R

/**
 * Theme-aware, view-built UI primitives. Colors come from the app palette
 * (colors.xml), so cards, text and buttons follow light/dark mode.
 */
class Ui(private val ctx: Context) {

    /**
     * The product is truncated, not rounded: 18 dp at density 2.75 is 49.5 px and becomes 49.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    fun color(id: Int) = ctx.getColor(id)
    fun color(tone: Tone) = color(
        when (tone) {
            Tone.OK -> R.color.ok
            Tone.WARN -> R.color.warn
            Tone.BAD -> R.color.bad
            Tone.MUTED -> R.color.muted
            Tone.TEXT -> R.color.text
        }
    )

    /**
     * Read from the configuration on every access, so it follows a locale change without caching.
     */
    val isRtl: Boolean get() =
        ctx.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL

    /** Brand gradient drawable (TL → BR), used for prominent actions/banners. */
    fun brandGradient(radiusDp: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(color(R.color.brand_start), color(R.color.brand_mid), color(R.color.brand_end)),
        ).apply { cornerRadius = dp(radiusDp).toFloat() }

    /** Raised card surface. */
    fun card(title: String): LinearLayout {
        val c = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = GradientDrawable().apply {
                setColor(color(R.color.surface))
                setStroke(dp(1), color(R.color.surface_stroke))
                cornerRadius = dp(20).toFloat()
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card fills the parent's width
            // and its height wraps its content.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) }
        }
        // Uppercasing and letter spacing are skipped in RTL layouts.
        val heading = if (isRtl) title else title.uppercase()
        c.addView(
            label(heading, R.color.accent, 12f).apply {
                setTypeface(typeface, Typeface.BOLD)
                if (!isRtl) letterSpacing = 0.08f
                setPadding(0, 0, 0, dp(6))
            }
        )
        return c
    }

    fun label(t: String, colorId: Int, size: Float = 15f) = TextView(ctx).apply {
        text = t
        textSize = size
        setTextColor(color(colorId))
        setPadding(0, dp(4), 0, dp(4))
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START // no-op in LTR, mirrors in RTL locales
        setLineSpacing(0f, 1.15f)
    }

    fun button(t: String, secondary: Boolean = false, onClick: () -> Unit) = Button(ctx).apply {
        text = t
        isAllCaps = false
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        // Clears the theme's press elevation animation, so the flat drawable shows no shadow.
        stateListAnimator = null
        setTextColor(if (secondary) color(R.color.accent) else color(R.color.on_brand))
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            if (secondary) {
                GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setStroke(dp(1), color(R.color.accent))
                    setColor(Color.TRANSPARENT)
                }
            } else {
                brandGradient(24)
            },
            null, // no mask layer: the ripple is bounded by the content drawable
        )
        // TextView.minHeight and View.minimumHeight are separate limits and measuring honours
        // both, so both hold the 48 dp touch target.
        minHeight = dp(48)
        minimumHeight = dp(48)
        // Width wraps the text and height is fixed at 48 dp. marginEnd, unlike rightMargin, moves
        // to the left side in RTL.
        layoutParams = LinearLayout.LayoutParams(-2, dp(48)).apply {
            topMargin = dp(8); marginEnd = dp(8)
        }
        // No vertical padding, so the text fits inside the fixed 48 dp height.
        setPadding(dp(20), 0, dp(20), 0)
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
    }

    /** Buttons side by side, sharing the row's width. */
    fun row(vararg buttons: Button) = LinearLayout(ctx).apply {
        buttons.forEach { b ->
            // The row sets the width, so a narrow side padding leaves the text room for one line.
            b.setPadding(dp(4), 0, dp(4), 0)
            addView(b, LinearLayout.LayoutParams(0, dp(48), 1f).apply { topMargin = dp(8); marginEnd = dp(8) })
        }
    }
}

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
