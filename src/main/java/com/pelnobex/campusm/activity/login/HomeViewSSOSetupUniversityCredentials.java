package com.pelnobex.campusm.activity.login;

/**
 * In-app sign-in of an SSOGROUP profile group: the group's web sign-in page, its token and the
 * role look-up work as for CMAUTH groups.
 */
public class HomeViewSSOSetupUniversityCredentials extends HomeViewCMAUTHSetupUniversityCredentials {
}
