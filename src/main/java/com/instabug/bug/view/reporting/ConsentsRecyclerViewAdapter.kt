/*
 * Feeds a fixed list of consents into ConsentItemViewHolder rows, passing the same callback and
 * theme to every bind. The list is only read by position here, while each holder writes check
 * states back into its items.
 */
package com.instabug.bug.view.reporting

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.instabug.bug.R
import com.instabug.bug.userConsent.UserConsent
import com.instabug.library.model.IBGTheme

/**
 * [RecyclerView] adapter used to control user consent item views.
 */
internal class ConsentsRecyclerViewAdapter(
    private val items: List<UserConsent>,
    private val onCheckedStateChanged: OnMandatoryCheckStateChanged,
    private val theme: IBGTheme?
) :
    RecyclerView.Adapter<ConsentItemViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ConsentItemViewHolder, position: Int) {
        holder.bind(items[position], onCheckedStateChanged, theme)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return ConsentItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ibg_bug_consent_list_item, parent, false))
    }
}
