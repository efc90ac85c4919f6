/*
 * Lists the positions of one map category, lets the user filter them through a search action, and
 * opens one position or all shown positions on a map. onCreateView loads the category's rows from
 * the database helper. For a real-time category it also starts a refresh thread and registers
 * pull-to-refresh, and onSuccessfullUpdate later merges notes into those rows. Each search runs in
 * a LocationLoadTask whose results replace the list's adapter. Whether the base adapter is on the
 * list decides if clicks and the map button read searchResults or locations.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PositionListFragment extends Fragment implements AdapterView.OnItemClickListener, IPcAvailableServiceListener{

	public static final String MAP_ARG = "mapCode";
    public static final String CATEGORY_ARG = "code";

	private ListView listView;		// list view displaying positions
	private ProgressBar progressBar;// progress spinner
	private LocationLoadTask loadTask; //load task for background search
	private LocationAdapter adapter; //list view adapter
	private SearchView searchView; //search menu setup
	private SupportMenuItem searchMenuItem;
	cmApp app;
	/**
	 * Map and category codes from the arguments; every database query here pairs them with the
	 * app's profile id.
	 */
	String mapCode, locCode;
	/**
	 * Category rows as HashMaps backing the base adapter; onSuccessfullUpdate writes notes into
	 * these same maps.
	 */
	private ArrayList<Object> locations;
	/**
	 * Rows of the latest search that was not interrupted; they are read only while a search
	 * adapter is on the list.
	 */
	private ArrayList<Object> searchResults = new ArrayList<>();
	private String description; // name of current location type
	private boolean realTimeEnabled = false; //are we able to provide real time data
	private String pendingQuery = null; //last search query, restored when the menu is recreated
	private int scrollPosition = -1; //restore position for search
	private boolean searchExpanded = false; //whether the search action view is expanded
	private boolean suppressSearch = false; //avoid firing the search text listener unintentionally

	/**
	 * Interrupts any running search first so its late result cannot replace a newer one. An empty
	 * query restores the full list instead of searching. Example: typing "ab" then "abc" flags the
	 * "ab" task, so only the "abc" rows are shown.
	 */
	static void search(PositionListFragment frag,String query){
		if(!frag.suppressSearch){ //don't run it if we're suppressing
			if(frag.loadTask != null){
				frag.loadTask.interrupt();
			}
			if(query.equals("")){
				frag.listView.setAdapter(frag.adapter);
			}else{
				// Kept so onCreateOptionsMenu can put the query back into a recreated search view.
				frag.pendingQuery = query;
	            frag.loadTask = frag.new LocationLoadTask();
	            frag.loadTask.execute(new String[]{query});
			}
		}
	}

	static void resetAdapter(PositionListFragment frag) {
		frag.listView.setAdapter(frag.adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.generic_search, menu);
		searchMenuItem = (SupportMenuItem) menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(DataHelper.getDatabaseString(this.getContext(),R.string.lp_search_in) + description); //set search hint text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) { //do nothing, the search is performed after a text change
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text starts no search, so the last results stay until the search
                // view collapses and resetAdapter brings the full list back.
                if(!s.equals("")){
                	search(PositionListFragment.this,s);
                }
                return true;
            }
        });
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchExpanded = true;
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchExpanded = false;
				resetAdapter(PositionListFragment.this);
				return true;
			}
		});
		// Re-expands only when a non-empty query was saved, so a search that was opened but never
		// typed into comes back collapsed.
		if(searchExpanded && pendingQuery != null && !pendingQuery.equals("")){ //restore query and expansion status
			MenuItemCompat.expandActionView(searchMenuItem);
			searchView.setQuery(pendingQuery,false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_position_list, null);
		if(getArguments() != null && getArguments().containsKey("desc")){
			description = getArguments().getString("desc");
		}
		listView = v.findViewById(R.id.lvList);
		app = (cmApp) getActivity().getApplication();
		mapCode = (String) this.getArguments().get(MAP_ARG);
		locCode = this.getArguments().getString(CATEGORY_ARG);	
		// Falls back to the category table, where the first row whose code equals locCode and that
		// has a desc supplies the description.
		if(description == null){ // description not supplied -- do second lookup in database
			ArrayList<HashMap> cats = (ArrayList<HashMap>) (ArrayList) app.dh.getCats(mapCode, app.profileId);
			for(HashMap cat: cats){
				if(cat.containsKey("code") && ((String)cat.get("code")).equals(locCode)){
					if(cat.containsKey("desc")){
						description = (String) cat.get("desc");
						break;
					}
				}
			}
		}
		progressBar = v.findViewById(R.id.pbLoading);
		locations = app.dh.getLocsWithShowOnMap(mapCode, locCode,app.profileId);
		// A category counts as real-time only when its flag is exactly "Y"; that decides whether
		// notes are shown and whether refreshing starts.
		realTimeEnabled = app.dh.getCatRT(mapCode, app.profileId, locCode).equals("Y");
		// The -1 resource id is never used, because getView inflates its own row layout.
		adapter = new LocationAdapter(getActivity(), -1, locations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if (realTimeEnabled) {
			Thread t = new Thread(new RealTimeRefreshRunnable(this));
			t.start();
			((FragmentHolder)getActivity()).addRefreshableViewToRefresher(listView,new RefreshListener(this));
		}
		// Until the delayed reset below, search() ignores the text listener, so rebuilding the
		// menu does not start a search; an expanded search is left unsuppressed so its restored
		// query runs.
		if(!searchExpanded){
			suppressSearch = true;
		}
		Button showOnMap = v.findViewById(R.id.showOnMap);
		showOnMap.setOnClickListener(new View.OnClickListener() { //handle click on "show on campusmap" button
			@Override
			public void onClick(View v) {
				Boolean showMap = false;
				ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
				String hideNewMap = "";
				// The first map row's hidecampusmap picks the viewer. Example: "1" opens the
				// Google map viewer, while "" or "0" opens the campus map viewer.
				if(maps.size() > 0){
					hideNewMap = (String) ((HashMap)maps.get(0)).get("hidecampusmap");
				}
				if(hideNewMap.contains("1")){
					showMap = true;
				}
				ArrayList<Object> locations2;
				// Sends the positions the user is looking at: search results while they are shown,
				// otherwise the whole category.
				if(listView.getAdapter() != adapter){
					locations2 = searchResults;
				}else{
					locations2 = locations;
				}
				Bundle data = new Bundle();
		        data.putString(MAP_ARG,mapCode);
				data.putString("locCode",locCode);
				ArrayList<String> positionList = new ArrayList<>();
				// Rows whose mapCode differs from this fragment's map are left out of the list
				// passed on.
				for(int i=0;i< locations2.size();i++){
					HashMap h = (HashMap) locations2.get(i);
					if(h.get("mapCode").equals(mapCode)){
						positionList.add((String) h.get("posCode"));
					}
				}
				data.putStringArrayList("positionList",positionList); //locations we want to show in campus map.
				if(showMap){
					((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_GOOGLE_MAP_VIEWER,data);
				}else if(!showMap){
					((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_CAMPUS_MAP_VIEWER,data);
				}
			}
		});
		showOnMap.setText(DataHelper.getDatabaseString(this.getContext(),R.string.lp_showOnMap)); //ensure translations
		setHasOptionsMenu(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				suppressSearch = false;
			}
		},80); //hold off for 80 ms until search listeners start being restored
        Dbg.d("PositionListFragment:","Sending a hit to insight with this hit type:"+cmApp.INSIGHT_HIT_PAGE+"and desc: "+description);
        // Records a page hit under the category description.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,description);
		return v;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
            Bundle data = new Bundle();
            HashMap h;
            // The same adapter check as the map button decides which list the clicked index points
            // into.
            if(listView.getAdapter() != adapter){
            	h = (HashMap) searchResults.get(position);
            }else{
            	h = (HashMap) locations.get(position);
            }
			String posCode = (String) h.get("posCode");
            data.putString("posCode", posCode);
			data.putString(MAP_ARG,mapCode);
			data.putString("locCode",locCode);
			((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_CAMPUS_POS_DETAIL,data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onPause(){
		super.onPause();
		// searchMenuItem stays null until the options menu has been created.
		if(searchMenuItem != null ){
			if(MenuItemCompat.isActionViewExpanded(searchMenuItem)){
				// onPostExecute reapplies this only when it is above 0, since index 0 is already
				// the top of a new list.
				scrollPosition= listView.getFirstVisiblePosition(); //the search result scroll position is not saved, so hold the position ourselves
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(description);
	}
	@Override
	public void error(String msg) {

	}

	@Override
	public void onSuccessfullUpdate(HashMap<String, String> notes) {
		// Notes are matched by each row's locRef; rows without a locRef, or with no non-null note
		// for it, keep their old note.
		for(int i=0;i<locations.size();i++){
			try{
				HashMap m = (HashMap) locations.get(i);
				String locRef = (String) m.get("locRef");
				if(locRef != null && notes.containsKey(locRef)){
					String note = notes.get(locRef);
					if(note != null){
						m.put("note",note);
					}
				}
			} catch(Exception e){

			}
		}
		((LocationAdapter)(listView.getAdapter())).notifyDataSetChanged();
		// Pull-to-refresh is only marked complete while the fragment is still attached.
		FragmentHolder activity;
		if((activity = ((FragmentHolder) this.getActivity())) != null){
			activity.setPullToRefreshComplete();
		}
		// Stores the merged notes through the database helper.
		app.dh.updateNotesOnLocs(locations,app.profileId);
	}

	/**
	 * Shows each HashMap row's desc, and below it the row's note when the category is real-time.
	 * ViewHolder keeps both text views on the recycled row so they are not looked up again.
	 */
	private class LocationAdapter extends ArrayAdapter<Object> {
		private List<Object> items;
		private LayoutInflater inflater;

		public LocationAdapter( Context context,int textViewResourceId,List<Object> items) {
			super(context, textViewResourceId, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.listitem_mapitem_rt, null);
				holder.detailView = convertView.findViewById(R.id.detail);
				holder.notesView = convertView.findViewById(R.id.notes);
				convertView.setTag(holder);
			} else {
				// A recycled row already carries its holder as a tag.
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap m = (HashMap) items.get(position);
			holder.detailView.setText((String) m.get("desc"));
			if(realTimeEnabled){
				holder.notesView.setText((String) m.get("note"));
			}else{
				// realTimeEnabled is fixed once the view is created, so every row takes the same
				// branch and a hidden note view never needs to be shown again.
				holder.notesView.setVisibility(View.GONE);
			}
			return convertView;
		}
		private class ViewHolder {
			public TextView detailView;
			public TextView notesView;
		}
	}

	/**
	 * Searches the category in the background, with the query as its only parameter, and shows the
	 * spinner meanwhile. The results are installed only if interrupt() was not called in between.
	 */
	private class LocationLoadTask extends AsyncTask{

		private cmSearchManager.InterruptHandler interruptHandler;
		
		@Override
		protected Object doInBackground(Object[] params) {
			String[] strings = (String[]) params;
			ArrayList<Object> hits = app.dh.getLocs(mapCode, locCode,app.profileId, strings[0], true);
			return hits;
		}
		
		@Override
		protected void onPostExecute(Object result){
			ArrayList<Object> results = (ArrayList<Object>) result;
			
			super.onPostExecute(results);
			// Interrupted results are dropped so they cannot overwrite the list of a newer search.
			if(!interruptHandler.interrupted){
				searchResults = results;
				listView.setAdapter(new LocationAdapter(listView.getContext(), -1, searchResults));
				if(scrollPosition > 0){
					listView.setSelection(scrollPosition);
				}				
			}
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// onPreExecute runs inside execute() on the UI thread, so the handler exists before
			// search() can call interrupt().
			interruptHandler = new cmSearchManager.InterruptHandler();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		public void interrupt(){
			// Only sets the flag; the background query still runs to the end and its result is
			// ignored.
			interruptHandler.interrupted = true;
		}
	}
}
