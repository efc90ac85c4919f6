package com.pelnobex.campusm.recent;

/**
 * A profile the user has used, listed among the recent items.
 */
public class RecentProfile {

    private String profileId;
    private String desc;

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
