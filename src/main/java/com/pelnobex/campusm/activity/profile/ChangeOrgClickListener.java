/*
 * Handles a tap that drops the chosen organisation: the UniversalAppMinionsManager selection is
 * set to null and persisted, with the SelectProfileGroup activity as context, then
 * MasterAppWelcomeActivity starts and the profile-group screen finishes.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.Intent;
import android.view.View;

import com.pelnobex.campusm.universalApp.MasterAppWelcomeActivity;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;

/** Universal app: forgets the organisation and goes back to the organisation picker. */
class ChangeOrgClickListener implements View.OnClickListener {
    private final SelectProfileGroup activity;

    ChangeOrgClickListener(SelectProfileGroup activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
        // Persisting after the null assignment saves the cleared selection, not the old one.
        UniversalAppMinionsManager.INSTANCE.persist(activity);
        Intent intent = new Intent(activity, MasterAppWelcomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any screens above an existing welcome activity instead
        // of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
