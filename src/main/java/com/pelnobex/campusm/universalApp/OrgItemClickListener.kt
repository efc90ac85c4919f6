package com.pelnobex.campusm.universalApp

import android.view.View

/** A tapped organisation row: hands its organisation to the adapter's onSelect. */
class OrgItemClickListener(
    private val holder: OrgSelectAdapter.OrgViewHolder,
    private val adapter: OrgSelectAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.org?.let { adapter.onSelect(it) }
    }
}
