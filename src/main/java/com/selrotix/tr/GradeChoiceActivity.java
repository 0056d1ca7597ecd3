/*
 * Shows a list of grades to pick from and returns the pick to the calling activity. The first row
 * is an all-grades entry with a bundled icon and the StreamFragment.ALL_GRADES id, followed by one
 * row per grade from StaticDataProvider. Tapping a row finishes with RESULT_OK and the row's id in
 * GRADE_ID_EXTRA, while the Up button finishes with RESULT_CANCELED. Grades whose icon bitmap is
 * null still get a row with no icon, and their icon URLs are passed to a background thread that
 * fetches them into the internal cache; rows already built are not updated. Analytics tracking is
 * started and stopped in onStart and onStop.
 */
package com.selrotix.tr;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.selrotix.model.ModelGrade;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class GradeChoiceActivity extends SherlockListActivity{

	public static final String LOG = "GradeChoiceActivity";
	public static final String GRADE_ID_EXTRA = "grade id";
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		ListView lv = this.getListView();
		// Items are added after setAdapter but still inside onCreate, before the list is first
		// laid out, so the adapter needs no change notification to show them.
		GradeChoiceAdapter adapter = new GradeChoiceAdapter();
		
		ModelCollection<ModelGrade> grades = StaticDataProvider.getInstance().getGrades();
		// Declared final so the background Runnable can read it; only the grade loop below fills
		// it.
		final ArrayList<String> missingIcons = new ArrayList<String>();
		
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
		lv.setDivider(new ColorDrawable(Color.rgb(200, 200, 200)));
		lv.setDividerHeight(1);
		lv.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		
		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarHelper.setTitle(this, R.string.choose_grade);
		
        String gradeName = getResources().getString(R.string.all_grades);
		Bitmap gradeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.grades_all);
		// This id is what a caller receives in GRADE_ID_EXTRA when the all-grades row is tapped.
		int gradeId = StreamFragment.ALL_GRADES;
		GradeChoiceItem gradeItem = new GradeChoiceItem(gradeIcon, gradeName, gradeId);
		
		adapter.add(gradeItem);
		
		for(ModelGrade grade : grades){
			gradeIcon = grade.getIconBitmap();
			gradeName = grade.getName();
			gradeId = grade.getId();
			gradeItem = new GradeChoiceItem(gradeIcon, gradeName, gradeId);
			
			adapter.add(gradeItem);
			
			// A missing icon does not drop the row; only its URL is queued. For example, three
			// grades with one null bitmap give four rows and one URL to fetch.
			if(gradeIcon == null){
				missingIcons.add(grade.getIconUrl());
			}
		}
		
		if(missingIcons.size() > 0){
			ZLog.i(this.getClass().getSimpleName(), "not all subjects icons are there; fetching missing icons");
			
			// The fetch runs on its own thread so onCreate does not wait for it; the fetched icons
			// land in the cache only, not in this list.
			new Thread(new Runnable(){
				public void run(){
					CacheFactory.ICache cache = CacheFactory.getInternalCache();
					String cacheCategory = "staticdata-%s";
					int cacheExpirationTime = StaticDataProvider.ICONS_IN_CACHE_DURATION;
							
					StaticDataProvider.fetchFilesToCache(missingIcons, cache, cacheCategory, cacheExpirationTime);
				}
			}).start();
		}
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	  mGaTracker.sendView(LOG);
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch(item.getItemId()){
		case android.R.id.home:
			// RESULT_CANCELED with no intent lets the caller tell Up apart from a pick, which
			// always carries RESULT_OK and the grade id.
			setResult(RESULT_CANCELED);
			this.finish();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
    /**
     * One row's data: a bitmap that may be null, the label, and the id that is returned when the
     * row is tapped.
     */
    private class GradeChoiceItem{
    	Bitmap icon;
    	String name;
    	int id;
    	
    	public GradeChoiceItem(Bitmap icon, String name, int id){
    		this.icon = icon;
    		this.name = name;
    		this.id = id;
    	}
    }
    
    /**
     * Fixed-content adapter over a plain ArrayList; items are added only while onCreate builds the
     * list.
     */
    private class GradeChoiceAdapter implements ListAdapter{
    
    	private ArrayList<GradeChoiceItem> items;
    	private LayoutInflater inflater;
    	
    	public GradeChoiceAdapter(){
    		items = new ArrayList<GradeChoiceItem>();
    		
    		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public void add(GradeChoiceItem item){
    		items.add(item);
    	}
    	
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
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
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// Inflating with the parent but without attaching lets the layout params apply
				// while leaving attachment to the ListView; recycled views skip inflation.
				convertView = inflater.inflate(R.layout.partial_grade_choice, parent, false);
			}
			
			ZLog.d(LOG, "convertView: " + convertView);
			
			final GradeChoiceItem item = items.get(position);
			Bitmap iconBitmap = item.icon;
			ImageView iconView = (ImageView)convertView.findViewById(R.id.grade_icon);
			
			// Setting a null bitmap clears the view, so a recycled row never keeps the previous
			// row's icon.
			iconView.setImageBitmap(iconBitmap);
			
			String name = item.name;
			TextView nameView = (TextView)convertView.findViewById(R.id.grade_name);
			nameView.setText(name);
			
			// The listener is set on every bind because a recycled view would otherwise keep the
			// listener, and so the id, of the row it showed before; the final item pins this row's
			// id.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Intent intent = new Intent();
					intent.putExtra(GRADE_ID_EXTRA, item.id);
					
					GradeChoiceActivity.this.setResult(RESULT_OK, intent);
					GradeChoiceActivity.this.finish();
				}
			});
			
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			//tu robic nie mamy
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			//tu robic nie mamy	
		}
    
    }
}
