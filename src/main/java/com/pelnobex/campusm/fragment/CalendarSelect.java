/*
 * Lists the calendar views a user can open and, when one is tapped, opens the combined calendar
 * page with that view's desc and calType. onResume starts LoadCalendarsRunnable on a new thread,
 * and that runnable leads to loadCalendars. loadCalendars either fetches the views from the
 * network or reads the copy stored in the database. A network fetch goes through one of four
 * paths, chosen by the "CAL" service details: SSO, CMAUTH, OAuth or a username/password call. The
 * calendarRoots list backs the list adapter. The handler and views are created in onCreateView,
 * which has to run before any load, and results reach the screen by posts to that handler.
 */
package com.pelnobex.campusm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the OAuth helper's refresh and login listener interfaces, so that a newly obtained or
 * refreshed token leads straight back into loadCalendars.
 */
public class CalendarSelect extends Fragment implements Serializable, OAuthHelper.oAuthRefreshHelperListener, OAuthHelper.OAuthLoginListener{
	public static final String ROOTDATA_KEY = "root";
	public static final String	CALENDARITEM_KEY	= "calendarItems";
	/**
	 * Set to false in onCreateView and to true when loadCalendars starts a network fetch; onResume
	 * only starts a new load while it is false.
	 */
	private Boolean								loading;
	private ActionBar					actionBar;
	cmApp	app;
	ListView										listView;
	/**
	 * Created once in the constructor and only cleared and refilled in place afterwards, because
	 * the adapter is given this same instance and must keep seeing it.
	 */
	ArrayList<CalendarRootPageData>	calendarRoots;
	private View										rootView;
	ProgressBar											progressBar;
	/**
	 * Created in onCreateView on the main thread, so anything posted to it from loader threads or
	 * service callbacks runs on the UI thread.
	 */
	Handler										handler;
	/**
	 * Assigned by OAuthCalendarListener when re-authentication is needed; authComplete relies on
	 * it having been set there.
	 */
	OAuthHelper	oAuthHelper;
	/**
	 * Static, so it is shared by every instance: once the password prompt has been shown it stays
	 * true for the life of the process, and the prompt in loadCalendars opens at most once.
	 */
	public static boolean hasrun = false;

	
	
	/**
	 * Only prepares the empty list here; views and the handler wait for onCreateView.
	 */
	public CalendarSelect () {
		calendarRoots = new ArrayList<CalendarRootPageData>();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = false;
		handler = new Handler();
		rootView = inflater.inflate(R.layout.fragment_calendar_select, container, false);
		// Requires the host activity to be a FragmentHolder; the same cast is used for navigation
		// on tap.
		actionBar = ((FragmentHolder)getActivity()).getSupportActionBar();
		progressBar = rootView.findViewById(R.id.pbLoading);
		this.app = (cmApp)getActivity().getApplication();
		listView = rootView.findViewById(R.id.listView);

		// set up the menu adpater(using the adapter that is also used by the calendar viewcontroller)
		listView.setAdapter(new CalendarViewControllerListViewAdpter(getActivity(), -1, -1, calendarRoots));
		
		// set the click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// position indexes calendarRoots directly, so the list must only change on the UI
				// thread, in step with the adapter.
				Bundle bundle = new Bundle();
				bundle.putString("desc", calendarRoots.get(position).getDesc());
				bundle.putString("calType", calendarRoots.get(position).getCalType());
				((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_COMBI_CALENDAR, bundle);
			}
		});
		
		this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Calendar Select");
		return rootView;
	}
	
	@Override
	public void onResume () {
		// The progress bar is hidden before any load starts; a network fetch posts its own
		// loading-started work.
		actionBar.setTitle("Select Calendar");
		hideProgress();
		if (!loading) {
			// loadCalendars may read the database and start service calls, so it is run off the
			// main thread.
			LoadCalendarsRunnable lT = new LoadCalendarsRunnable(this);
			new Thread(lT).start();
		}
		super.onResume();
	}
	
	// Load the calendars
	final void loadCalendars () {
		// A fetch needs a connection and a stored last-update stamp older than app start:
		// startupTime times 1000 is compared with calendarLUD, which every successful fetch sets
		// from System.currentTimeMillis(). For example, with startupTime 1000 and calendarLUD
		// 999000, 1000000 minus 999000 is positive, so the network is used. After a fetch,
		// calendarLUD exceeds the start time, so later loads in the same run read the stored list
		// instead.
		if (NetworkHelper.isNetworkConnected(getActivity()) && (app.startupTime*1000L)-app.calendarLUD > 0L)    {
			loading = true;
			handler.post(new LoadingStartedRunnable(this));
			// The keys of this map choose the path below: "ssoHost" is checked first, then
			// "accessType" equal to "CMAUTH" or "OAUTH", and otherwise stored credentials are
			// used.
			final HashMap<String, String> credentialsMap = app.getDetailsForService("CAL");
			TTWebServiceListener listener = new TTWebServiceListener() {
				@Override
				public void finishedParsingData (Map<String, ?> map) {
					super.finishedParsingData(map);
					if (calendarRoots.size() > 1 && app.startupData.containsKey("showBlendedViewInCalendar") && app.startupData.get("showBlendedViewInCalendar") != null && app.startupData.get("showBlendedViewInCalendar").equals("Y"))    {
						CalendarRootPageData cV = new CalendarRootPageData();
						cV.setOrder("");
						cV.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_blendedView)));
						cV.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
						calendarRoots.add(cV);
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
							hideProgress();
						}
					});
				}
			
                @Override
                public void onReauthRequired(@Nullable String s) {

                }

            };
            // Stays null when the service details carry no "userid"; it is used only for the OAuth
            // token lookup and re-authentication.
            String userName = null;
            if (credentialsMap.containsKey("userid"))
            	userName = credentialsMap.get("userid");
            
            TTMain.INSTANCE.timeTableStartupRefresh(getContext(), Calendar.getInstance(),new Function1() {
            	@Override
            	public Object invoke(Object calResponse) {
            		TTResponse ttResponse = (TTResponse)calResponse;
            		ttResponse.getRedirect();
            		
            		handler.post(new TimetableRefreshedRunnable(this));
            		return null;
            	}
            });
            // The SSO path wins whenever "ssoHost" is present, whatever "accessType" holds.
            if (credentialsMap.containsKey("ssoHost")) {
				TTWebServiceListener calendarListener = new TTWebServiceListener() {
					@Override
					public void finishedParsingData (Map<String, ?> map, Bundle extraBundle) {
						HashMap<String, Object> calendarViewsResponseMap = (HashMap<String, Object>)map.get("calendarViewsResponse");
						Object calendarViewMapOrArray = calendarViewsResponseMap.get("calViews");
						ArrayList<CalendarRootPageData> CalendarViewArray = new ArrayList<CalendarRootPageData>();
						// calViews holds either a list of maps, one per view, or a single map
						// whose "vitem" entry is the one view; both shapes end up as entries of
						// CalendarViewArray with order, desc and calType copied across.
						if (calendarViewMapOrArray instanceof ArrayList) {
							ArrayList<HashMap<Object,String>> calViews = (ArrayList<HashMap<Object, String>>)calendarViewMapOrArray;
							for (int i=0; i < calViews.size(); i++) {
								HashMap<Object,String> calView = calViews.get(i);
								CalendarRootPageData calendarRootPage = new CalendarRootPageData();
								calendarRootPage.setOrder(calView.get("order"));
								calendarRootPage.setDesc(calView.get("desc"));
								calendarRootPage.setCalType(calView.get("calType"));
								CalendarViewArray.add(calendarRootPage);
							}
						} else {
							HashMap<Object, Object> calendarViewMap = (HashMap<Object, Object>) calendarViewMapOrArray;
							HashMap<Object, String> calViews = (HashMap<Object, String>) calendarViewMap.get("vitem");
							CalendarRootPageData calendarRootPage = new CalendarRootPageData();
							calendarRootPage.setOrder(calViews.get("order"));
							calendarRootPage.setDesc(calViews.get("desc"));
							calendarRootPage.setCalType(calViews.get("calType"));
							CalendarViewArray.add(calendarRootPage);
						}
						// The old entries are replaced only after the whole response is parsed, so
						// a parse exception leaves the current list in place.
						for (CalendarRootPageData cr: CalendarViewArray) {
							// Each view is stored under the current profileId, and this is what
							// the offline branch later reads back through getCalendarRootData.
							app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
						}
						// Stamping the time here makes the check at the top of loadCalendars read
						// the stored list on later loads in this run.
						app.calendarLUD = System.currentTimeMillis();
						// The blended entry is added only for more than one real view with the
						// startup flag "Y": two views show three rows, one view shows one. It is
						// added after the database writes, so it is never stored.
						if (CalendarViewArray.size() > 1 && app.startupData.containsKey("showBlendedViewInCalendar") && app.startupData.get("showBlendedViewInCalendar") != null && app.startupData.get("showBlendedViewInCalendar").equals("Y"))    {
	    					CalendarRootPageData cV = new CalendarRootPageData();
	    					cV.setOrder("");
	    					cV.setDesc(DataHelper.getDatabaseString(app.getString(R.string.lp_blendedView)));
	    					cV.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
	    					CalendarViewArray.add(cV);
						}
						// This listener runs off the main thread, and the fragment may have left its
						// activity by now: the list behind the adapter is replaced through the
						// handler, on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run () {
								calendarRoots.clear();
								calendarRoots.addAll(CalendarViewArray);
								((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
								hideProgress();
							}
						});
					}
					@Override
					public void handleError (String error, String errorDetail) {
						// On failure the list is emptied rather than left stale, and the error
						// text is only toasted if the fragment is still attached to an activity.
						Dbg.v("SSO", error);
						handler.post(new Runnable() {
							@Override
							public void run () {
								calendarRoots.clear();
								hideProgress();
								((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
								if (getActivity() != null)
									Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
							}
						});
					}
					@Override
					public void receiveRedirectURL (@Nullable String url) {
						super.receiveRedirectURL(url);
					}
					
					@Override
					public void setSSOUrl (@NotNull String ssoAuthUrl) {
					}
					
                    @Override
                    public void onReauthRequired(@Nullable String s) {

                    }
                };
				// The request is made with the "CAL" service id; results come back through
				// calendarListener above.
				SSOWebServiceHelper wsHelper = new SSOWebServiceHelper(calendarListener, getActivity());
				wsHelper.callSSOGetCalendar("CAL");
            } else if (credentialsMap.containsKey("accessType") && credentialsMap.get("accessType").equals("CMAUTH")) {
				TTWebServiceListener calendarListener = new TTWebServiceListener() {
					@Override
					public void finishedParsingData (Map<String, ?> map, Bundle extraBundle) {
						HashMap<String, Object> calendarViewsResponseMap = (HashMap<String, Object>)map.get("calendarViewsResponse");
						Object calendarViewMapOrArray = calendarViewsResponseMap.get("calViews");
						ArrayList<CalendarRootPageData> CalendarViewArray = new ArrayList<CalendarRootPageData>();
						if (calendarViewMapOrArray instanceof ArrayList) {
							ArrayList<HashMap<Object,String>> calViews = (ArrayList<HashMap<Object, String>>)calendarViewMapOrArray;
							for (int i=0; i < calViews.size(); i++) {
								HashMap<Object,String> calView = calViews.get(i);
								CalendarRootPageData calendarRootPage = new CalendarRootPageData();
								calendarRootPage.setOrder(calView.get("order"));
								calendarRootPage.setDesc(calView.get("desc"));
								calendarRootPage.setCalType(calView.get("calType"));
								CalendarViewArray.add(calendarRootPage);
							}
						} else {
							HashMap<Object, Object> calendarViewMap = (HashMap<Object, Object>) calendarViewMapOrArray;
							HashMap<Object, String> calViews = (HashMap<Object, String>) calendarViewMap.get("vitem");
							CalendarRootPageData calendarRootPage = new CalendarRootPageData();
							calendarRootPage.setOrder(calViews.get("order"));
							calendarRootPage.setDesc(calViews.get("desc"));
							calendarRootPage.setCalType(calViews.get("calType"));
							CalendarViewArray.add(calendarRootPage);
						}
						// As in the SSO path, rows are written to the database before
						// calendarRoots is replaced on the UI thread.
						for (CalendarRootPageData cr: CalendarViewArray) {
							app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
						}
						app.calendarLUD = System.currentTimeMillis();
						if (CalendarViewArray.size() > 1 && app.startupData.containsKey("showBlendedViewInCalendar") && app.startupData.get("showBlendedViewInCalendar") != null && app.startupData.get("showBlendedViewInCalendar").equals("Y"))    {
	    					CalendarRootPageData cV = new CalendarRootPageData();
	    					cV.setOrder("");
	    					cV.setDesc(DataHelper.getDatabaseString(app.getString(R.string.lp_blendedView)));
	    					cV.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
	    					CalendarViewArray.add(cV);
						}
						handler.post(new Runnable() {
							@Override
							public void run () {
								calendarRoots.clear();
								calendarRoots.addAll(CalendarViewArray);
								((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
								hideProgress();
							}
						});
					}
					@Override
					public void handleError (String error, String errorDetail) {
						Dbg.v("CMAUTH", error);
						handler.post(new Runnable() {
							@Override
							public void run () {
								// The list is cleared and the progress bar hidden before the
								// toast, so a failed load leaves an empty list on screen.
								calendarRoots.clear();
								hideProgress();
								((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
								if (getActivity() != null)
									Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
							}
						});
					}
                };
				CMAUTHWebServiceHelper wsHelper = new CMAUTHWebServiceHelper(calendarListener, getActivity());
				wsHelper.callCMAUTHGetCalendar("CAL");
            }
            else if (credentialsMap.containsKey("accessType") && credentialsMap.get("accessType").equals("OAUTH")) {
            	// For OAuth the stored access token for this user and the service's "oAuthScope"
            	// is sent with the request; with none stored the helper asks for the sign-in again.
            	HashMap<String, Object> token = app.getToken(userName, "accessToken", credentialsMap.get("oAuthScope"));
            
            	// The listener keeps userName so that it can start re-authentication for the same
            	// user if the server asks for it.
            	TTWebServiceListener calendarListener = new OAuthCalendarListener(this,userName);
	            
				OAuthWebServiceHelper oauthWS = new OAuthWebServiceHelper(calendarListener, getActivity());
				// A missing token is passed on as null instead of failing here.
				oauthWS.callOAuthGetCalendar("CAL", token == null ? null : (String)token.get("token"));
            } else {
            	// No stored credentials: a password prompt is posted to the UI thread, and its
            	// completion starts a fresh load on a new thread.
            	if (app.getCredentialsForService("CAL") == null) {
            		handler.post(new Runnable() {
                        @Override
                        public void run () {
                        	if (hasrun == false) {
                        		hasrun = true;
	                            app.createPasswordPromptForCalendarView("CAL", getActivity(), new cmApp.OnAlertDialogCompleteListener() {
									
									@Override
									public void onComplete () {
										LoadCalendarsRunnable lT = new LoadCalendarsRunnable(CalendarSelect.this);
										new Thread(lT).start();
									}
								});
                        	}
                        }
                    });
                    hideProgress();
				} else {
					try {
						// Stored credentials exist, so the service call is posted through the
						// handler and starts on the main thread.
						handler.post(new CalendarServiceCallRunnable(this));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
            	hideProgress();
            }
        }
		else {
    		// Offline, or already fetched in this run: the stored views for the current profile
    		// are shown, and with none stored the list is left as it is.
    		ArrayList<CalendarRootPageData> roots = app.getDataHelper().getCalendarRootData(app.profileId);
    		if (roots.size() > 0)    {
    			handler.post(new Runnable() {
                    @Override
                    public void run () {
        				// Posted because updateCalendarList notifies the adapter, which must
        				// happen on the UI thread.
        				updateCalendarList(CalendarSelect.this, roots);
                    }
                });
    		}
		}
	}
	
	/**
	 * Replaces the list contents in place and adds the blended entry under the same rule as the
	 * network paths; it has to be called on the UI thread.
	 */
	static void updateCalendarList (CalendarSelect select,ArrayList roots) {
		select.calendarRoots.clear();
		select.calendarRoots.addAll(roots);
		if (select.calendarRoots.size() > 1 && select.app.startupData.containsKey("showBlendedViewInCalendar") && select.app.startupData.get("showBlendedViewInCalendar")  != null && select.app.startupData.get("showBlendedViewInCalendar").equals("Y"))    {
			CalendarRootPageData cV = new CalendarRootPageData();
			cV.setOrder("");
			cV.setDesc(DataHelper.getDatabaseString(select.getString(R.string.lp_blendedView)));
			cV.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
			select.calendarRoots.add(cV);
		}
		((CalendarViewControllerListViewAdpter)select.listView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Posts the change, so it can be called from any thread, including the loader thread.
	 */
	final void hideProgress () {
		handler.post(new Runnable() {

			@Override
			public void run () {
				progressBar.setVisibility(View.GONE);

			}
		});
	}
	
	/**
	 * Exchanges the sign-in code for a token through the helper that the OAuth listener created,
	 * using the service's "oAuthCallbackType"; the helper then calls oAuthTokenComplete, which
	 * reloads.
	 */
	@Override
	public void authComplete (String code,String serviceId) {
		
		
		HashMap<String,String> serviceParams = app.getDetailsForServiceId(serviceId);
		oAuthHelper.doUpdateTokenWithCode(getActivity(), code,serviceId,serviceParams.get("oAuthCallbackType"));

		
		}
	
	/**
	 * Starts the credential-based service call from the handler; exceptions while posting are only
	 * printed.
	 */
	public void doDialogReturn () {
		try {
			handler.post(new CalendarServiceCallRunnable(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A refreshed token reruns the whole load on whatever thread delivers this callback.
	 */
	@Override
	public void refreshComplete (String authToken) {
		loadCalendars();
		
	}
	
	/**
	 * Only logged: the list keeps whatever it showed before.
	 */
	@Override
	public void refreshFailed (String message, int type) {
		Dbg.d("OAUTH", "Couldn't refresh token");				
		
	}
	
	@Override
	public void oAuthTokenComplete (String authToken) {
		loadCalendars();
		
	}
	
	/**
	 * Only logged; no retry is made.
	 */
	@Override 
	public void oAuthTokenFailed(String err) {
		Dbg.d("OAUTH", "Couldn't get a new token");				
		
	}
	
	/**
	 * Makes the username/password calendar request: the XML payload is built in onPreExecute on
	 * the main thread, the call runs in doInBackground, and the reply is parsed and shown in
	 * onPostExecute on the main thread.
	 */
	class CalendarLoadTask extends AsyncTask<Void, Void, Void> {
		
		HashMap<String, Object>	response;
		ServiceConnect			serviceConnect;
		
		@Override
		protected void onPreExecute () {
			// The stored username and password come from the credentials map; proxy, basic-auth
			// and URL settings come from the service details.
			HashMap<String, String> credentialsMap = app.getCredentialsForService("CAL");
			HashMap<String, String> credentialsMap2 = app.getDetailsForService("CAL");
			serviceConnect = new ServiceConnect();
			Document doc = DocumentHelper.createDocument();
			// The request root "calendarViews" is placed in this default namespace, and the
			// username and password become child elements of it.
			Namespace defaultNs = new Namespace("", "http://campusm.gw.com/campusm");
			Element root = doc.addElement("calendarViews", defaultNs.getStringValue());
			NetworkHelper.createdom4jElementWithContent(root, "username", credentialsMap.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password", credentialsMap.get("password"));
			serviceConnect.app = app;
			serviceConnect.dom4jpayload = doc;
			serviceConnect.proxyAddress = credentialsMap2.get("proxyAddress");
			serviceConnect.proxyKey = credentialsMap2.get("proxyKey");
			serviceConnect.proxyUrl = credentialsMap2.get("proxyUrl");
			serviceConnect.uniProxy = true;
			// Basic auth is set only when both user and password are present.
			if (credentialsMap2.get("authUser") != null && credentialsMap2.get("authPass") != null) {
                serviceConnect.basicAuthUser = credentialsMap2.get("authUser");
                serviceConnect.basicAuthPassword = credentialsMap2.get("authPass");
            }
			// A non-empty "serviceURL" is used as it is; otherwise the request goes to the app's
			// "baseURL" with "/calendarViews" appended.
			if (credentialsMap2.containsKey("serviceURL") && !credentialsMap2.get("serviceURL").equals("")) 
				serviceConnect.url = credentialsMap2.get("serviceURL");
			else 
				serviceConnect.url = app.defaults.getProperty("baseURL") + "/calendarViews";
		}
		
		@Override
		protected Void doInBackground (Void... params) {
			try {
				// An exception leaves response null, which onPostExecute treats as a failed call.
				response = serviceConnect.callService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			// No response (callService threw) or a "faultstring" means the service call failed; a
			// connection error toast is shown.
			if (response == null || response.get("faultstring") != null) {
				// service dead
				if (getActivity() != null) {
					hideProgress();
					Toast.makeText(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_connectionError)), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A returnStatus of type "E" with desc "Not authorised" or "password is empty"
				// opens the password prompt and stops; any other "E" falls through to parsing.
				// Type "I" toasts its desc after the error prefix and stops.
				if (response.get("returnStatus") != null) {
					hideProgress();
					HashMap<String, String> rS = (HashMap<String, String>)response.get("returnStatus");
					if (rS.get("type").equals("E")) {
						HashMap<String, String> r = (HashMap<String, String>)response.get("returnStatus");
						if (r.get("desc").equals("Not authorised") || r.get("desc").equals("password is empty")) {
							app.createPasswordPromptForCalendarView("CAL", getActivity());
							return;
						}
					} else if (rS.get("type").equals("I")) {
						hideProgress();
						Toast.makeText(getActivity(),
								DataHelper.getDatabaseString(getString(R.string.lp_Error1)) + rS.get("desc"),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (response.get("calendarViewsResponse") != null) {
					HashMap<String, Object> calendarViewsResponseMap = (HashMap<String, Object>)response.get("calendarViewsResponse");
					Object calendarViewMapOrArray = calendarViewsResponseMap.get("calViews");
					ArrayList<CalendarRootPageData> CalendarViewArray = new ArrayList<CalendarRootPageData>();
					if (calendarViewMapOrArray instanceof ArrayList) {
						ArrayList<HashMap<Object,String>> calViews = (ArrayList<HashMap<Object, String>>)calendarViewMapOrArray;
						for (int i=0; i < calViews.size(); i++) {
							HashMap<Object,String> calView = calViews.get(i);
							CalendarRootPageData calendarRootPage = new CalendarRootPageData();
							calendarRootPage.setOrder(calView.get("order"));
							calendarRootPage.setDesc(calView.get("desc"));
							calendarRootPage.setCalType(calView.get("calType"));
							CalendarViewArray.add(calendarRootPage);
						}
					} else {
						HashMap<Object, Object> calendarViewMap = (HashMap<Object, Object>) calendarViewMapOrArray;
						HashMap<Object, String> calViews = (HashMap<Object, String>) calendarViewMap.get("vitem");
						CalendarRootPageData calendarRootPage = new CalendarRootPageData();
						calendarRootPage.setOrder(calViews.get("order"));
						calendarRootPage.setDesc(calViews.get("desc"));
						calendarRootPage.setCalType(calViews.get("calType"));
						CalendarViewArray.add(calendarRootPage);
					}
					// Here the list is cleared and refilled directly, since onPostExecute already
					// runs on the UI thread.
					calendarRoots.clear();
					for (CalendarRootPageData cr: CalendarViewArray) {
						app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
						calendarRoots.add(cr);
					}
					// Stamped only after a successful parse, so a failed call leaves the next load
					// going to the network again.
					app.calendarLUD = System.currentTimeMillis();
	                if (calendarRoots.size() > 1 && app.startupData.containsKey("showBlendedViewInCalendar") && app.startupData.get("showBlendedViewInCalendar")  != null && app.startupData.get("showBlendedViewInCalendar").equals("Y"))    {
						CalendarRootPageData cV = new CalendarRootPageData();
	                    cV.setOrder("");
	                    cV.setDesc(DataHelper.getDatabaseString(app.getString(R.string.lp_blendedView)));
	                    cV.setCalType(CombiCalendarFragment.BLENDED_CAL_TYPE);
	                    calendarRoots.add(cV);
					}
					((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
					hideProgress();
				} else {
					if (getActivity() != null) {
						hideProgress();
						Toast.makeText(
								getActivity(),
								DataHelper.getDatabaseString(getString(R.string.lp_connectionError)),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
