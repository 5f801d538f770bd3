/*
 * Styles the chat notification bar. The custom font is resolved once; then the reply button,
 * dismiss button, sender name and sender message each get their typeface and colors, and the
 * layout gets its background. An IBGTheme from SettingsManager takes precedence; without one only
 * the custom font is applied. Colors fall back to defaults chosen by the light or dark Instabug
 * theme. Child views that are missing are skipped because every findViewById result is
 * null-checked.
 */
package com.instabug.chat.notification

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import com.instabug.bug.R
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.Instabug
import com.instabug.library.InstabugColorTheme
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.IBGTheme
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger

internal fun applyNotificationBarTheme(view: View?) {
    // A null view does nothing; otherwise the view's own context is used to load the font.
    view?.run {
        val customFont = getCustomFont(context)
        styleReplyButton(view, customFont)
        styleDismissButton(view, customFont)
        styleSenderNameTextView(view, customFont)
        styleSenderMessageTextView(view, customFont)
        setLayoutBackground(view)
    }
}

/**
 * Returns null when CUSTOM_FONT is disabled, when the context is null, or when loading the font
 * throws, in which case a warning is logged.
 */
internal fun getCustomFont(context: Context?): Typeface? {
    if (!InstabugCore.isFeatureEnabled("CUSTOM_FONT")) {
        return null
    }

    return runCatching {
        context?.let {
            ResourcesCompat.getFont(it, R.font.instabug_custom_font)
        }
    }.onFailure {
        InstabugSDKLogger.w("IBG-BR", "Chats notification view: custom font not overridden")
    }.getOrNull()
}

@ColorInt
private fun getDefaultColor(@ColorInt lightColor: Int, @ColorInt darkColor: Int): Int {
    // Any theme other than the light one gets the dark color.
    return if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
        lightColor
    } else darkColor
}

/**
 * Read from SettingsManager on every access rather than cached, so each helper queries it again.
 */
private val ibgTheme: IBGTheme?
    get() = SettingsManager.getInstance().ibgTheme

private fun setBackgroundTintList(replyButton: Button, @ColorInt color: Int) {
    // From LOLLIPOP onwards the button gets a tint list; older versions multiply the color into
    // the existing background drawable.
    if (BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP) {
        replyButton.backgroundTintList = ColorStateList.valueOf(color)
    } else {
        replyButton.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }
}

private fun setDismissButtonColors(dismissButton: Button) {
    // Dismiss colors are fixed and ignore both IBGTheme and the light or dark theme.
    setBackgroundTintList(dismissButton, Color.WHITE)
    dismissButton.setTextColor(-0x646465)
}

private fun setDismissButtonStyle(customTypeface: Typeface?, dismissButton: Button) {
    // With a theme, setTextViewStyle picks the font and applies the theme's style. Without a
    // theme, only a non-null custom font is applied and the style is left as is. With neither, the
    // typeface is unchanged.
    ibgTheme?.let {
        setTextViewStyle(
            dismissButton,
            it.ctaTextFont,
            it.ctaTextStyle,
            customTypeface
        )
    } ?: customTypeface?.let {
        dismissButton.typeface = it
    }
}

private fun setLayoutBackground(rootView: View) {
    val ibgTheme = ibgTheme
    val layout = rootView.findViewById<RelativeLayout>(R.id.instabug_notification_layout)

    // A theme backgroundColor of 0 counts as unset. For example, a theme with 0 under the light
    // Instabug theme gives Color.WHITE.
    layout?.setBackgroundColor(
        if (ibgTheme != null && ibgTheme.backgroundColor != 0)
            ibgTheme.backgroundColor
        else getDefaultColor(Color.WHITE, -0xbdbdbe)
    )
}

private fun setReplyButtonColors(replyButton: Button) {
    // The reply tint comes from the SDK primary color even when an IBGTheme is set.
    setBackgroundTintList(
        replyButton,
        SettingsManager.getInstance().primaryColor
    )
    replyButton.setTextColor(Color.WHITE)
}

private fun setReplyButtonStyle(customTypeface: Typeface?, replyButton: Button) {
    ibgTheme?.let {
        setTextViewStyle(
            replyButton,
            it.ctaTextFont,
            it.ctaTextStyle,
            customTypeface
        )
    } ?: customTypeface?.let {
        replyButton.typeface = it
    }
}

private fun setSenderMessageColor(senderMessageTextView: TextView) {
    senderMessageTextView.setTextColor(
        ibgTheme?.let {
            if (it.secondaryTextColor != 0) {
                return@let it.secondaryTextColor
            }
            return@let null
        } ?: getDefaultColor(-0x757571, -0x282829)
    )
}

private fun setSenderMessageStyle(senderMessageTextView: TextView, customTypeface: Typeface?) {
    ibgTheme?.let {
        setTextViewStyle(
            senderMessageTextView,
            it.secondaryTextFont, it.secondaryTextStyle, customTypeface
        )
    } ?: customTypeface?.let {
        senderMessageTextView.typeface = it
    }
}

private fun setSenderNameStyle(customTypeface: Typeface?, senderNameTextView: TextView) {
    ibgTheme?.let {
        setTextViewStyle(
            senderNameTextView, it.primaryTextFont,
            it.primaryTextStyle, customTypeface
        )
    } ?: customTypeface?.let {
        senderNameTextView.typeface = it
    }
}

private fun setSenderNameTextColor(senderNameTextView: TextView) {
    senderNameTextView.setTextColor(
        ibgTheme?.let {
            // Same zero-as-unset rule as the message color, but applied to primaryTextColor with
            // its own light and dark defaults.
            if (it.primaryTextColor != 0) {
                return@let it.primaryTextColor
            }
            return@let null
        } ?: getDefaultColor(-0xb5b5b6, Color.WHITE)
    )
}

private fun setTextViewStyle(
    view: TextView,
    ibgFont: Typeface?,
    ibgStyle: Int,
    customFont: Typeface?
) {
    // Font precedence is theme font, then custom font, then the view's current typeface, and the
    // theme style is always applied. For example, a null theme font with a custom font gives the
    // custom font in the theme style.
    view.setTypeface(ibgFont ?: customFont ?: view.typeface, ibgStyle)
}

private fun styleDismissButton(rootView: View, customTypeface: Typeface?) {
    // Style is applied before colors; a layout without a dismiss button is skipped silently.
    rootView.findViewById<Button>(R.id.dismissButton)
        ?.let {
            setDismissButtonStyle(customTypeface, it)
            setDismissButtonColors(it)
        }
}

private fun styleReplyButton(rootView: View, customTypeface: Typeface?) {
    rootView.findViewById<Button>(R.id.replyButton)
        ?.let {
            setReplyButtonStyle(customTypeface, it)
            setReplyButtonColors(it)
        }
}

private fun styleSenderMessageTextView(rootView: View, customTypeface: Typeface?) {
    rootView.findViewById<TextView>(R.id.senderMessageTextView)
        ?.let {
            setSenderMessageStyle(it, customTypeface)
            setSenderMessageColor(it)
        }
}

private fun styleSenderNameTextView(rootView: View, customTypeface: Typeface?) {
    rootView.findViewById<TextView>(R.id.senderNameTextView)
        ?.let {
            setSenderNameStyle(customTypeface, it)
            setSenderNameTextColor(it)
        }
}
