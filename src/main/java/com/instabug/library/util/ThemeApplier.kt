/*
 * Applies the fonts, text styles and colours of an IBGTheme to Android views. Every entry point
 * returns without change when the view is null, and the TextView helpers do the same when the
 * theme is null. A colour equal to DEFAULT_COLOR (0) counts as unset and leaves the view's colour
 * alone. Most text helpers delegate to applyStyle, each with a different font, colour and style
 * trio.
 */
package com.instabug.library.util

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.model.IBGTheme
import com.instabug.library.settings.SettingsManager

object ThemeApplier {

    @JvmStatic
    fun applyCtaStyle(button: Button?, theme: IBGTheme?) {
        if (button == null) return
        // -1 marks an unset primary colour. This colour is applied even when the theme is null.
        SettingsManager.getInstance().primaryColor.let { if (it != -1) button.setTextColor(it) }
        theme?.let {
            val typeface = theme.ctaTextFont
            if (typeface != null) {
                button.setTypeface(typeface, theme.ctaTextStyle)
            } else {
                // With no font in the theme, the button's current typeface is passed again only so
                // the CTA style (for example bold) can be applied.
                button.setTypeface(button.typeface, theme.ctaTextStyle)
            }
        }
    }

    @JvmStatic
    fun applyEditTextStyle(editText: EditText?, theme: IBGTheme?) {
        if (editText == null) return
        if (theme != null) {
            val typeface = theme.primaryTextFont
            editText.setTypeface(typeface ?: editText.typeface, theme.primaryTextStyle)
            // The hint colour and background tint change only when a secondary colour is set.
            // SRC_IN recolours the background drawable's visible pixels with that colour.
            if (theme.secondaryTextColor != DEFAULT_COLOR) {
                editText.setHintTextColor(theme.secondaryTextColor)
                editText.background.colorFilter = PorterDuffColorFilter(theme.secondaryTextColor, PorterDuff.Mode.SRC_IN)
            }
            if (theme.primaryTextColor != DEFAULT_COLOR) editText.setTextColor(theme.primaryTextColor)
        }
    }

    @JvmStatic
    fun applyPrimaryTextStyle(textView: TextView?, theme: IBGTheme?) {
        theme?.let {
            applyStyle(textView, theme.primaryTextFont, theme.primaryTextColor, theme.primaryTextStyle)
        }
    }

    @JvmStatic
    fun applySecondaryTextStyle(textView: TextView?, theme: IBGTheme?) {
        theme?.let {
            applyStyle(textView, theme.secondaryTextFont, theme.secondaryTextColor, theme.secondaryTextStyle)
        }
    }

    private fun applyStyle(textView: TextView?, font: Typeface?, color: Int, style: Int) {
        if (textView == null) return
        if (font != null) textView.setTypeface(font, style)
        else textView.setTypeface(textView.typeface, style)
        if (color != DEFAULT_COLOR) textView.setTextColor(color)
    }

    @JvmStatic
    fun applyTitleStyle(textView: TextView?, theme: IBGTheme?) {
        theme?.let {
            // Titles use the primary font and style but the separate title colour.
            applyStyle(textView, theme.primaryTextFont, theme.titleTextColor, theme.primaryTextStyle)
        }
    }

    @JvmStatic
    fun setScreenBackground(container: View?, theme: IBGTheme?) {
        if (container == null) return
        // A background colour of 0 is skipped, matching the DEFAULT_COLOR convention.
        if (theme != null && theme.backgroundColor != 0)
            container.setBackgroundColor(theme.backgroundColor)
    }

    @JvmStatic
    fun setViewBackground(view: View?, drawable: Drawable?) {
        if (view == null || drawable == null) {
            return
        }

        // The `background` property setter needs API 16; older versions use the deprecated setter.
        if (BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = drawable
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Because 0 is the "unset" sentinel, fully transparent black can never be applied as a text or
     * background colour.
     */
    const val DEFAULT_COLOR = 0
}
