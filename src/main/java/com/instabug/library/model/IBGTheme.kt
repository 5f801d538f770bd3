/*
 * Builds an unchangeable set of fonts, text styles and colors for a theme through a fluent
 * Builder. Each setter stores one value on the Builder and returns that same Builder, so calls can
 * be chained. build() passes the Builder to the private constructor, which reads every value into
 * a read-only property. Fonts left unset stay null, and styles and colors left unset stay 0.
 */
package com.instabug.library.model

import android.graphics.Typeface

/**
 * The constructor is private, so a Builder is the only way to create a theme. Values are read once
 * here, so later setter calls on the Builder do not change a theme that is already built.
 */
class IBGTheme private constructor(builder: Builder) {

    val primaryTextFont: Typeface? = builder.primaryTextFont
    val secondaryTextFont: Typeface? = builder.secondaryTextFont
    val ctaTextFont: Typeface? = builder.ctaTextFont

    @TextStyle
    val ctaTextStyle: Int = builder.ctaTextStyle

    @TextStyle
    val primaryTextStyle: Int = builder.primaryTextStyle
    /**
     * Colors are plain Ints with no annotation, so any value is accepted.
     */
    val primaryTextColor: Int = builder.primaryTextColor

    @TextStyle
    val secondaryTextStyle: Int = builder.secondaryTextStyle
    val secondaryTextColor: Int = builder.secondaryTextColor
    val titleTextColor: Int = builder.titleTextColor
    val backgroundColor: Int = builder.backgroundColor
    val primaryColor: Int = builder.primaryColor

    /**
     * TextStyle is kept at runtime and can mark properties, parameters and types, but it has no
     * members and does no checking.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
    annotation class TextStyle

    /**
     * Its fields can be read inside the module, but only its own setters can write them.
     */
    class Builder {
        internal var primaryTextFont: Typeface? = null
            private set
        internal var secondaryTextFont: Typeface? = null
            private set
        internal var ctaTextFont: Typeface? = null
            private set

        @TextStyle
        internal var ctaTextStyle = 0
            private set

        @TextStyle
        internal var primaryTextStyle = 0
            private set

        internal var primaryTextColor = 0
            private set

        @TextStyle
        internal var secondaryTextStyle = 0
            private set

        internal var secondaryTextColor = 0
            private set

        internal var titleTextColor = 0
            private set

        internal var backgroundColor = 0
            private set

        internal var primaryColor = 0
            private set

        fun setPrimaryTextFont(typeface: Typeface): Builder {
            this.primaryTextFont = typeface
            return this
        }

        fun setSecondaryTextFont(typeface: Typeface): Builder {
            this.secondaryTextFont = typeface
            return this
        }

        fun setCtaTextFont(typeface: Typeface): Builder {
            this.ctaTextFont = typeface
            return this
        }

        fun setCtaTextStyle(@TextStyle style: Int): Builder {
            this.ctaTextStyle = style
            return this
        }

        fun setPrimaryTextStyle(@TextStyle style: Int): Builder {
            this.primaryTextStyle = style
            return this
        }

        fun setPrimaryTextColor(color: Int): Builder {
            this.primaryTextColor = color
            return this
        }

        fun setSecondaryTextStyle(@TextStyle style: Int): Builder {
            this.secondaryTextStyle = style
            return this
        }

        fun setSecondaryTextColor(color: Int): Builder {
            this.secondaryTextColor = color
            return this
        }

        fun setTitleTextColor(color: Int): Builder {
            this.titleTextColor = color
            return this
        }

        fun setBackgroundColor(color: Int): Builder {
            this.backgroundColor = color
            return this
        }

        fun setPrimaryColor(color: Int): Builder {
            this.primaryColor = color
            return this
        }

        /**
         * Each call makes a new theme from the current values. For example, calling
         * setPrimaryColor between two build() calls gives two themes that differ only in
         * primaryColor.
         */
        fun build(): IBGTheme {
            return IBGTheme(this)
        }
    }
}
