/*
 * Binds one user consent to a list row: a themed checkbox that shows and updates the consent's
 * isChecked flag, a required label shown only for mandatory consents, and a description text. bind
 * writes the check state straight into the UserConsent object, so the items passed in hold the
 * state that other code reads. Changes to mandatory items are also reported through
 * OnMandatoryCheckStateChanged. Child views are looked up once per holder and reused when the
 * holder is bound to another item.
 */
package com.instabug.bug.view.reporting

import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.instabug.bug.R
import com.instabug.bug.userConsent.UserConsent
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.IBGTheme
import com.instabug.library.util.ThemeApplier

/**
 * ViewHolder for user privacy consent item.
 */
internal class ConsentItemViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each view is found on first use and cached for this holder; the !! throws if the inflated
     * layout lacks the id.
     */
    private val consentCheckBox: CheckBox by lazy {
        view.findViewById<CheckBox>(R.id.cb_consent)!!
    }
    private val requiredLayout: LinearLayout by lazy {
        view.findViewById<LinearLayout>(R.id.layout_required)!!
    }
    private val requiredImage: AppCompatImageView by lazy {
        view.findViewById<AppCompatImageView>(R.id.required_iv)!!
    }
    private val checkBoxTextView: TextView by lazy {
        view.findViewById<TextView>(R.id.tv_checkbox)!!
    }
    private val consentRootView: LinearLayout by lazy {
        view.findViewById<LinearLayout>(R.id.consent_root_layout)!!
    }
    private val requiredTextView: TextView by lazy {
        view.findViewById<TextView>(R.id.required_tv)!!
    }

    private fun applyTheme(
        theme: IBGTheme?,
        checkBoxTv: TextView,
        requiredTv: TextView,
        requiredIv: ImageView
    ) {
        ThemeApplier.applySecondaryTextStyle(checkBoxTv, theme)
        ThemeApplier.applySecondaryTextStyle(requiredTv, theme)
        // The colour filter is applied only when the theme has a non-zero secondary text colour;
        // with a null theme or a zero colour the image is left as it is.
        theme?.secondaryTextColor
            ?.takeUnless { color -> color == 0 }
            ?.let { color ->
                requiredIv.setColorFilter(color)
            }
    }

    private fun renderConsentCheckBox(
        item: UserConsent,
        onMandatoryCheckStateChanged: OnMandatoryCheckStateChanged
    ): UserConsent {
        val consentCheckBox = consentCheckBox
        consentCheckBox.setIBGSelectorDrawable()
        // The old listener is removed before setting isChecked, so restoring this item's state on
        // a recycled row does not fire the previous item's listener and overwrite that item's
        // flag.
        consentCheckBox.setOnCheckedChangeListener(null)
        consentCheckBox.isChecked = item.isChecked
        // The listener captures this item, so user toggles update this UserConsent; the callback
        // fires only for mandatory items, on both checking and unchecking.
        consentCheckBox.setOnCheckedChangeListener { view: CompoundButton?, isChecked: Boolean ->
            item.isChecked = isChecked
            if (item.isMandatory) {
                // notify that a mandatory item changed its check state
                onMandatoryCheckStateChanged.invoke()
            }
        }
        return item
    }

    /**
     * Builds a two-state button drawable: the unchecked icon as it is, and the checked icon tinted
     * with the primary colour. A new drawable is built on every bind.
     */
    private fun CheckBox.setIBGSelectorDrawable() {
        val stateListDrawable = StateListDrawable()
        // add unchecked on
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_checked),
            ContextCompat.getDrawable(context, R.drawable.ic_unchecked)
        )

        // add checked on
        val checkedOnDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_checked
        )
        // getDrawable may return null, in which case the tint step is skipped.
        checkedOnDrawable?.let {
            DrawableCompat.setTintList(
                it,
                ColorStateList.valueOf(InstabugCore.getPrimaryColor())
            )
        }
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), checkedOnDrawable)
        buttonDrawable = stateListDrawable
    }

    fun bind(item: UserConsent, onMandatoryCheckStateChanged: OnMandatoryCheckStateChanged, theme: IBGTheme?) {

        // render the consent item checkbox
        renderConsentCheckBox(item, onMandatoryCheckStateChanged = onMandatoryCheckStateChanged)

        // mandatory consent item label
        requiredLayout.visibility = if (item.isMandatory) View.VISIBLE else View.GONE

        // handle root layout clicks
        consentRootView.setOnClickListener {
            // Tapping anywhere on the row toggles the checkbox, which runs the same change
            // listener and so updates the item as well.
            consentCheckBox.isChecked = !consentCheckBox.isChecked
        }

        // handle consent item description
        checkBoxTextView.text = item.description ?: view.context.getText(R.string.ibg_consent_default_description)

        // handle theming
        applyTheme(theme, checkBoxTextView, requiredTextView, requiredImage)
    }
}
