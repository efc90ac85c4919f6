/*
 * Builds one tappable row for each entry in cmApp.profileGroups and tags each row with the raw
 * group map. A tap parses that map again into a ProfileGroup. A group the user has logged in to
 * that has more than one profile opens HomeViewProfileAvailableProfile, with the group's index and
 * the stored user details. Any other group with profiles passes its first profile to
 * SwitchProfileHelper.
 */
package com.pelnobex.campusm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileGroupKt;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.util.HashMap;

/**
 * Change profile (from Settings): lists the profile groups; a tap on the group the user is in
 * offers its profiles, any other group goes through SwitchProfileHelper (login, setup or choice).
 */
public class HomeViewProfileGroups extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_select);
        cmApp app = (cmApp) getApplication();
        setTitle(DataHelper.getDatabaseString(getString(R.string.lp_change_profile)));
        // The shared layout's change-organisation button is not offered on this screen.
        findViewById(R.id.changeOrgButton).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.universityname)).setText(app.appName);
        ((TextView) findViewById(R.id.welcomemessage)).setText(DataHelper.getDatabaseString(getString(R.string.lp_select_profile)));
        LinearLayout list = findViewById(R.id.profilelist);
        LayoutInflater inflater = LayoutInflater.from(this);
        // With no groups loaded, the list stays empty under the texts already set.
        if (app.profileGroups == null) return;
        for (Object o : app.profileGroups) {
            HashMap<?, ?> map = (HashMap<?, ?>) o;
            ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup(map);
            View item = inflater.inflate(R.layout.listitem_profile, null);
            TextView title = item.findViewById(R.id.tvTitle);
            title.setText(group.getDescription());
            // An authed-type group gets a lock icon. Otherwise a group with more than one profile
            // gets the group icon, and one with one or no profiles gets the person icon. A group
            // already logged in to shows the accept icon instead. Example: a non-authed group with
            // three profiles and no login shows ic_group.
            int icon = ProfileGroupKt.isAuthedType(group) ? R.drawable.ic_lock
                    : group.getProfiles().size() > 1 ? R.drawable.ic_group : R.drawable.ic_person;
            if (ProfileGroupKt.hasLoggedIn(group, app)) icon = R.drawable.ic_accept;
            title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            // The raw map, not the parsed group, is stored on the row, so onClick parses it again.
            item.setTag(map);
            item.setOnClickListener(this);
            list.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        cmApp app = (cmApp) getApplication();
        ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup((HashMap<?, ?>) v.getTag());
        // Tapping a group with no profiles does nothing.
        if (group.getProfiles().isEmpty()) return;
        if (ProfileGroupKt.hasLoggedIn(group, app) && group.getProfiles().size() > 1) {
            Intent intent = new Intent(this, HomeViewProfileAvailableProfile.class);
            intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(group, app));
            intent.putExtra("email", app.email);
            intent.putExtra("firstname", app.firstName);
            intent.putExtra("lastname", app.surname);
            intent.putExtra("password", app.password);
            startActivity(intent);
            return;
        }
        // Logged-in groups with a single profile, and groups not logged in to, go here with the
        // first profile's id.
        new SwitchProfileHelper(this).sortProfileFromProfileGroup(group.getProfiles().iterator().next().getProfileId(), group);
    }
}
