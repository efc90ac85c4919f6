/*
 * Holds the process-wide set of enabled FeedbackType values, which starts as every type except
 * PRESELECT, and turns types into labels for the toolbar. Disable and enable replace enabledTypes
 * with a new collection instead of changing it in place. Labels come from
 * DataHelper.getDatabaseString, keyed by a string resource id chosen per type.
 */
package com.pelnobex.campusm.util

import android.content.Context

import com.pelnobex.campusm.lsbuni.R

object FeedbackTypeManager {
    private var enabledTypes: Collection<FeedbackType>

    init {
        enabledTypes = FeedbackType.values().filter {
            it != FeedbackType.PRESELECT
        }.toHashSet()
    }

    fun disableType(type: FeedbackType) {
        // Disabling a type that is not present leaves the contents unchanged but still swaps in a
        // new ArrayList.
        enabledTypes = enabledTypes.filterTo(ArrayList()) { it != type }
    }

    fun enableType(type: FeedbackType) {
        if (!isTypeEnabled(type)) {
            // The guard keeps duplicates out, since adding to a Collection this way yields a List.
            enabledTypes = enabledTypes + type
        }
    }

    fun getItemsLabelsForToolbar(context: Context): Array<CharSequence> {
        // Label order follows iteration of enabledTypes, which for the initial HashSet is not
        // declaration order.
        return enabledTypes.filter {
            it != FeedbackType.PRESELECT
        }.map {
            getTypeLabel(context, it)
        }.toTypedArray<CharSequence>()
    }

    fun getTypeLabel(context: Context, type: FeedbackType): String {
        return DataHelper.getDatabaseString(context, getTypeLabelRef(type))
    }

    private fun getTypeLabelRef(type: FeedbackType): Int {
        return when (type) {
            FeedbackType.FEEDBACK -> R.string.lp_send_feedback
            FeedbackType.REPORT_A_PROBLEM -> R.string.lp_report_problem
            FeedbackType.APP_FEATURE_REQUEST -> R.string.lp_tellUs_anyIdeas
            // PRESELECT reuses the report-a-problem label.
            FeedbackType.PRESELECT -> R.string.lp_report_problem
        }
    }

    fun isTypeEnabled(feedbackType: FeedbackType): Boolean {
        return enabledTypes.any { it == feedbackType }
    }

    /**
     * Goes back to the state set up in init: every type except PRESELECT.
     */
    fun reset() {
        enabledTypes = FeedbackType.values().filter { it != FeedbackType.PRESELECT }.toHashSet()
    }

    fun shouldShowInMenu(): Boolean {
        // False when nothing is enabled, or when PRESELECT is the only enabled type.
        return enabledTypes.any { it != FeedbackType.PRESELECT }
    }
}
