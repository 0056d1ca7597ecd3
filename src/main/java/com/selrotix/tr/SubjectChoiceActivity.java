/*
 * Lists the subjects from the static data provider below an "all subjects" row and returns the
 * tapped row's id to the caller in SUBJECT_ID_EXTRA with RESULT_OK. A subject row shows its icon
 * and, when its solved count is known, a plural answer count; the top row shows the sum of the
 * known counts. Icon URLs of subjects with no loaded icon are fetched into the internal cache on a
 * background thread. The Up button finishes with RESULT_CANCELED.
 */
package com.selrotix.tr;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.ModelCollection;
import com.selrotix.model.ModelSubject;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.selrotix.helpers.TimeHelper;
import com.seppius.i18n.plurals.PluralResources;

import java.util.ArrayList;

public class SubjectChoiceActivity extends SherlockListActivity {

		public static final String LOG = "SubjectChoiceActivity";
		/**
		 * StreamFragment reads the chosen id under this same key in changeSubject.
		 */
		public static final String SUBJECT_ID_EXTRA = "subject id";
		
		private static final int LAYOUT_ID = R.layout.partial_subject_choice;
		private PluralResources pluralResources = null;
		
		//google analytics
		private GoogleAnalytics mGaInstance;
		private Tracker mGaTracker;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			//googleanalytics
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getDefaultTracker();
			
			// Stays null if PluralResources cannot be built, as in StreamFragment.
			this.pluralResources = null;
			try {
				this.pluralResources = new PluralResources(this.getResources());
			} catch (SecurityException e) {
				ZLog.printStackTrace(e);
			} catch (NoSuchMethodException e) {
				ZLog.printStackTrace(e);
			}
			
			ListView list = getListView();
			SubjectChoiceAdapter adapter = new SubjectChoiceAdapter();
			ModelCollection<ModelSubject> subjects = StaticDataProvider.getInstance().getSubjects();
			// Final so the fetch thread below can use it; filled inside the loop.
			final ArrayList<String> missingIcons = new ArrayList<String>();
	
			list.setAdapter(adapter);
			list.setTextFilterEnabled(true);
			list.setDivider(new ColorDrawable(Color.rgb(200, 200, 200)));
			list.setDividerHeight(1);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        ActionBarHelper.setTitle(this, R.string.choose_subject);
	        
			String title = getResources().getString(R.string.all_subjects);
			int resID = R.drawable.subjects_all;
			Bitmap icon = BitmapFactory.decodeResource(getResources(), resID);
			// -1 marks the "all subjects" entry
			final SubjectChoiceItem allSubjects = new SubjectChoiceItem(icon, title, null, StreamFragment.ALL_SUBJECTS);
			// Added first, so the "all subjects" row is always at position 0.
			adapter.add(allSubjects);
			
			Integer solved;
			int allSubjectsSolved = 0;
			String stats;
			Bitmap iconBitmap;
			String name;
			int id;
			
			for(ModelSubject s : subjects){
				iconBitmap = s.getIconBitmap();
				name = s.getName();
				solved = s.getSolved();
				// Only known counts are summed: counts 3, null and 5 give a total of 8, and the
				// middle row shows no stats line.
				if(solved != null){
					allSubjectsSolved += solved;
					stats = TimeHelper.getQuantityString(pluralResources, this, R.plurals.number_of_answers, solved, solved);
				} else {
					stats = null;
				}
				id = s.getId();
				
				final SubjectChoiceItem item = new SubjectChoiceItem(iconBitmap, name, stats, id);
				adapter.add(item);
				if(iconBitmap==null){
					missingIcons.add(s.getIconUrl());
				}
			}
			
			// Set after the loop because it needs the full total; the top row always has stats,
			// even when the total is 0.
			allSubjects.stats = TimeHelper.getQuantityString(pluralResources, this, R.plurals.number_of_answers, allSubjectsSolved, allSubjectsSolved);
			
			// The fetch thread is started only when at least one icon was missing.
			if(missingIcons.size() > 0) {
				Log.i(this.getClass().getSimpleName(), "not all subjects icons are there; fetching missing icons");
				new Thread(new Runnable() {
					@Override
					public void run() {
						CacheFactory.ICache cache = CacheFactory.getInternalCache();
						String cacheCategory = "staticdata-%s";
						// cache lifetime in seconds (one week)
						StaticDataProvider.fetchFilesToCache(missingIcons, cache, cacheCategory, StaticDataProvider.ICONS_IN_CACHE_DURATION);
					}
				}).start();
			}
		}
		
		@Override
		public void onStart() {
			super.onStart();
			EasyTracker.getInstance().activityStart(this);
			this.mGaTracker.sendView(LOG);
		}

		@Override
		public void onStop() {
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean res;
			switch(item.getItemId()){
			case android.R.id.home:
				// Cancelling makes StreamFragment keep its current subject filter.
				setResult(RESULT_CANCELED);
				finish();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
			}
			return res;
		}
		
		/**
		 * Holds the child views found once per inflated row, so recycled rows skip the lookups.
		 */
		private static class SubjectChoiceViewHolder {
			ImageView imageView;
			TextView nameView;
			TextView statsView;
		}
		
		private class SubjectChoiceItem {
			Bitmap icon;
			String name;
			String stats;
			int id;
			
			public SubjectChoiceItem(Bitmap icon, String name, String stats, int id) {
				this.icon = icon;
				this.name = name;
				this.stats = stats;
				this.id = id;
			}
		}
		
		/**
		 * Items are all added in onCreate, before the list is first laid out; registered observers
		 * are ignored, so the adapter never notifies the list of a change.
		 */
		private class SubjectChoiceAdapter implements ListAdapter {
			private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			private ArrayList<SubjectChoiceItem> items = new ArrayList<SubjectChoiceItem>();
			
			public void add(SubjectChoiceItem item){
				this.items.add(item);
			}
			
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0; //no IDs
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated and given a holder only when no recycled view is offered.
				if (convertView == null) {
		    		convertView = inflater.inflate(LAYOUT_ID, parent, false);
		    		
		    		SubjectChoiceViewHolder holder = new SubjectChoiceViewHolder();
		    		holder.imageView = (ImageView)convertView.findViewById(R.id.subject_icon);
		    		holder.nameView = (TextView)convertView.findViewById(R.id.subject_name);
		    		holder.statsView = (TextView)convertView.findViewById(R.id.subject_responses);
		    		
		    		convertView.setTag(holder);
		    	}
				
				// Every field is rebound here because a recycled view still shows an earlier row's
				// data.
				SubjectChoiceViewHolder holder = (SubjectChoiceViewHolder)convertView.getTag();
				
				final SubjectChoiceItem item = items.get(position);
	    		holder.imageView.setImageBitmap(item.icon);
	    		
	    		String name = item.name;
	    		holder.nameView.setText(name);

				String stats = item.stats;
	    		if(stats != null){
	    			holder.statsView.setVisibility(View.VISIBLE);
	    			holder.statsView.setText(stats);
	    		} else {
	    			// GONE instead of INVISIBLE, so rows without stats take no space for the line.
	    			holder.statsView.setVisibility(View.GONE);
	    		}
				// The listener is reset on each bind and captures this row's item, so a recycled
				// view returns the current row's id; tapping the top row returns -1.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						data.putExtra(SUBJECT_ID_EXTRA, item.id);
						SubjectChoiceActivity.this.setResult(RESULT_OK, data);
						SubjectChoiceActivity.this.finish();
					}
				});
				
				return convertView;
			}

			@Override
			public int getViewTypeCount() {
				// One type, matching the constant 0 from getItemViewType.
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return items.isEmpty();
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				//ignore; immutable/unobservable
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				//ignore; immutable/unobservable
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				//all enabled
				return true;
			}
		}
}
