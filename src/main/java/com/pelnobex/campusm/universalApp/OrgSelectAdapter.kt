/*
 * Shows the organisations that match the current search in a RecyclerView list. setSearchText
 * rebuilds suggestions from orgs, matching by name or alias substring, or by exact org code, then
 * refreshes the whole list. Rows are filled through OrgViewHolder's org setter. Each row's click
 * listener gets the holder and this adapter.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnobex.campusm.lsbuni.R
import com.squareup.picasso.Picasso

class OrgSelectAdapter(val context: Context, val orgs: Collection<MinionOrg>, val onSelect: (org: MinionOrg) -> Unit) :
    RecyclerView.Adapter<OrgSelectAdapter.OrgViewHolder>() {
    class OrgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.orgIcon)!!
        private val name: TextView = view.findViewById(R.id.orgName)!!

        var org: MinionOrg? = null
            set(value) {
                field = value
                // Picasso loads the icon; with no appIcon it clears the image (and any load still
                // pending for the row's earlier org). The name is always set, and a null org gives
                // a null name.
                Picasso.get().load(value?.appIcon).into(icon)
                name.text = value?.name
            }
    }

    var inflater: LayoutInflater? = null
    /**
     * The count comes from suggestions, so the list is empty until the first search.
     */
    override fun getItemCount(): Int = suggestions.size

    val suggestions = arrayListOf<MinionOrg>()


    fun setSearchText(searchText: String) {

        if (UniversalAppMinionsManager.searchByName) {
            // In name mode, text of two characters or fewer leaves the current suggestions
            // unchanged.
            if (searchText.length <= 2) {
                return
            } else {
                suggestions.clear()

                val tempSuggestions = arrayListOf<MinionOrg>()
                for (org in orgs) {
                    // Matching ignores case. "lon" matches a name or alias containing "London". A
                    // null appAliases counts as no match because of the == true.
                    if (org.name.lowercase().contains(searchText.lowercase())
                        || org.appAliases?.lowercase()?.contains(searchText.lowercase()) == true
                    ) {
                        tempSuggestions.add(org)
                    }
                }
                suggestions.addAll(tempSuggestions)
                notifyDataSetChanged()
            }
        }
        else {
            // Code mode has no length check and needs the whole code to match, ignoring case.
            // "ab1" matches "AB1" but not "AB12".
            suggestions.clear()

            val tempSuggestions = arrayListOf<MinionOrg>()
            for(org in orgs) {
                if(org.orgCode.equals(searchText, ignoreCase = true)) {
                    tempSuggestions.add(org)
                }
            }
            suggestions.addAll(tempSuggestions)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: OrgViewHolder, position: Int) {
        holder.org = suggestions[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgViewHolder {
        // The inflater is created on first use and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context)
        }

        val view = inflater!!.inflate(R.layout.minion_org_list_item, parent, false)
        return OrgViewHolder(view).also {
            view.setOnClickListener(OrgItemClickListener(it, this))
        }
    }
}
