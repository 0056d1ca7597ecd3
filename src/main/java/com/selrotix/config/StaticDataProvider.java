/*
 * Loads server-supplied app limits, connection settings, and grade and subject lists, and keeps
 * them in a static singleton read through getters. The JSON comes from the internal cache under
 * the "staticdata" key or, on a miss, from a config request whose response text is then cached.
 * initialize does this asynchronously and reports to a StartNotloggedActivity, while getInstance
 * does it on the calling thread. Each construction also downloads, on a background thread, any
 * grade and subject icons not yet cached, which getIconFromCache later decodes.
 */
package com.selrotix.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.RequestLowLevelExecutor;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.helpers.async.processors.StaticDataRequestProcessor;
import com.selrotix.helpers.async.wrappers.StaticDataWrapper;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.helpers.cache.CacheFactory.CacheException;
import com.selrotix.helpers.cache.CacheFactory.ICache;
import com.selrotix.model.ModelCollection;
import com.selrotix.model.ModelGrade;
import com.selrotix.model.ModelSubject;
import com.selrotix.tr.R;
import com.selrotix.tr.StartNotloggedActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticDataProvider{
	
	public static final String LOG = "StaticDataProvider";
	
	/**
	 * 24*60*60 = 86,400 seconds, one day, used as the cache lifetime of the config JSON.
	 */
	public static final int CONFIG_IN_CACHE_DURATION = 24 * 60 * 60;
	public static final int LISTS_IN_CACHE_DURATION = 60;
	public static final int ICONS_IN_CACHE_DURATION = 7 * 24 * 60 * 60;
	
	private int minTaskPoints;
	private int maxTaskPoints;
	private int maxResponses;
	private int minBodyLength;
	private int maxBodyLength;
	private int pagingPerRequest;
	private int preloadPrevTasks;
	private int preloadNextTasks;
	private String analyticsId;
	
	private String cometServerAddress;
	private String cometServerPort;
	private String suggesterRootUri;
	
	private boolean loginFacebookEnabled;
	private String  facebookAppId;
	private String  facebookAppPermission;
	
	private ModelCollection<ModelSubject> subjects;
	private ModelCollection<ModelGrade> grades;
		
	private static StaticDataProvider instance;
	
	/**
	 * Activity notified when asynchronous initialization ends; set by initialize, cleared by
	 * removeInstance.
	 */
	private static StartNotloggedActivity mActivity;
	
	private StaticDataProvider(){}

	/**
	 * Requires a "data" object holding a "config" object, otherwise the JSONException propagates;
	 * missing config fields, grades or subjects are only logged.
	 */
	private StaticDataProvider(JSONObject configResponse) throws JSONException{
		
		// Icon URLs with no cached entry yet; final because the download thread started below
		// reads it.
		final ArrayList<String> iconsToFetch = new ArrayList<String>();
		final CacheFactory.ICache cache = CacheFactory.getInternalCache();
		String cacheKey;
		
		JSONObject data = configResponse.getJSONObject("data");
		JSONObject config = data.getJSONObject("config");
		
		try {
			// Fields are read in order, so one missing key skips the rest of the block: without
			// "androidPagingPerRequest", the point and body limits are set but paging, preload,
			// analytics, comet, suggester and Facebook values keep their defaults (0, null,
			// false).
			minTaskPoints = config.getInt("minTaskPoints");
			maxTaskPoints = config.getInt("maxTaskPoints");
			maxResponses = config.getInt("maxResponses");
			minBodyLength = config.getInt("minBodyLength");
			maxBodyLength = config.getInt("maxBodyLength");

			pagingPerRequest = config.getInt("androidPagingPerRequest");
			preloadPrevTasks = config.getInt("androidPreloadPrevTasks");
			preloadNextTasks = config.getInt("androidPreloadNextTasks");
			
			analyticsId = config.getString("mobileAndroidAnalyticsId");
			
			cometServerAddress = config.getString("cometServerAddress");
			cometServerPort = config.getString("cometServerPort");
			
			suggesterRootUri = config.getString("androidSuggesterRootUri");
			
			// Sent as an int; only 1 means enabled.
			loginFacebookEnabled = config.getInt("newLoginFacebookEnabled") == 1;
			facebookAppId = config.getString("facebookAppId");
			facebookAppPermission = config.getString("facebookAppPermission");
			
			ZLog.i(LOG, "got paging and preload values CORRECTLY");	
		}
		catch (JSONException je) {
			ZLog.e(LOG, "did not receive or could not decode paging or preload values");
		} 	

		
        try {
			// Grades and subjects have separate try blocks, so a missing "grades" array leaves
			// grades null while subjects are still parsed.
			JSONArray gradesArr = data.getJSONArray("grades");
			  			
			grades = new ModelCollection<ModelGrade>(gradesArr, ModelGrade.class);
			for (ModelGrade grade : grades){
				// Each grade adds up to two URLs, normal and white icon, whichever is uncached;
				// the "staticdata-%s" key format matches fetchFilesToCache and getIconFromCache.
				cacheKey = CacheFactory.getCacheKey("staticdata-%s", grade.getIconUrl());
				if (!cache.exists(cacheKey)) iconsToFetch.add(grade.getIconUrl());
				cacheKey = CacheFactory.getCacheKey("staticdata-%s", grade.getIconWhiteUrl());
				if (!cache.exists(cacheKey)) iconsToFetch.add(grade.getIconWhiteUrl());
			}
		} 	catch (JSONException e) {
				ZLog.printStackTrace(e);
		}catch (CacheException e) {
			ZLog.printStackTrace(e);	
        }
        
        Log.v(LOG, "got grades, trying subjects");
        
        //done for grades now thing about subjects
    	try {
    		JSONArray subjectsArr = data.getJSONArray("subjects");	
    			
    		subjects = new ModelCollection<ModelSubject>(subjectsArr, ModelSubject.class);
    			for (ModelSubject subject : subjects){
    				cacheKey = CacheFactory.getCacheKey("staticdata-%s", subject.getIconUrl());
    				if (!cache.exists(cacheKey)) iconsToFetch.add(subject.getIconUrl());
    				cacheKey = CacheFactory.getCacheKey("staticdata-%s", subject.getIconWhiteUrl());
    				if (!cache.exists(cacheKey)) iconsToFetch.add(subject.getIconWhiteUrl());
    			} 	
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (CacheException ce) {
				ZLog.printStackTrace(ce);
			}

		ZLog.d(LOG, "start in thread");
        // The constructor returns before downloads finish, so getIconFromCache can return null for
        // a while.
        new Thread(new Runnable() {			
			@Override
			public void run() {				
		        final ICache cache = CacheFactory.getInternalCache();
				String cacheCategory = "staticdata-%s";
		        fetchFilesToCache(iconsToFetch, cache , cacheCategory, ICONS_IN_CACHE_DURATION);
				
			}
		}).start();
		
	}
	
	/**
	 * Downloads each URL in turn and stores its bytes under getCacheKey(cacheCategory, url) for
	 * timeInCache; a failing URL is logged and the loop moves on.
	 */
	public static void fetchFilesToCache(ArrayList<String> iconsToFetch, ICache cache, String cacheCategory, int timeInCache)
	{		
		String cacheKey;
		
		ZLog.v(LOG, "fetchFilesToCache()");
		for(String iconUrl : iconsToFetch)
        {
			try
	       	  {
	      	    URL url = new URL(iconUrl);
	    	    InputStream inputStream = (InputStream)url.getContent();
	    	    // The response is gathered into a 1,048,576-byte buffer; read tracks the fill
	    	    // level and each read asks only for the space left.
	    	    byte[] stuff = new byte[1048576];
	    	    int read = 0;
	    	    int bytesRead;
	    	    // accumulate the whole stream into the buffer
	    	    while ( (bytesRead = inputStream.read(stuff, read, stuff.length-read)) != -1 ) read += bytesRead;
	    	                
	    	    // Keeps just the bytes received, so a 3,000-byte icon is stored as a 3,000-byte
	    	    // array.
	    	    byte[] temp = new byte[read];	    	    
	    	    System.arraycopy( stuff, 0, temp, 0, read ); 
	    	    stuff = temp;
	    	    temp = null;    	     
	    	    cacheKey = CacheFactory.getCacheKey(cacheCategory, iconUrl);
	    	    cache.setValueBytes(cacheKey, stuff, timeInCache);
	    	    
	    	  }
	    	  catch(MalformedURLException mue) {
	    		  ZLog.i(LOG, "failed for: " +iconUrl+"  MalformedURLException: "+mue.getMessage());
	    	  } catch (IOException ioe) {
	    		  ZLog.i(LOG, "failed for: " +iconUrl+"  IOException: "+ioe.getMessage());
	    	  }
	    	 catch (CacheException ce) {
	    		  ZLog.i(LOG, "failed for: " +iconUrl+"  CacheLException: "+ce.getMessage());
	    	}
        }

	}
	
	
	/**
	 * Returns the cached icon decoded as a Bitmap, or null when it was never fetched, has expired,
	 * cannot be decoded, or the cache fails.
	 */
	public static Bitmap getIconFromCache(String iconUrl)
	{	
		String cacheKey;
		try {
			cacheKey = CacheFactory.getCacheKey("staticdata-%s", iconUrl);
			ICache cache = CacheFactory.getInternalCache();
			byte[] buf = cache.getValueBytes(cacheKey);
			if (buf == null) return null;				
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			return BitmapFactory.decodeStream(new ByteArrayInputStream(buf),null, options);
        }
        catch (CacheException ce) {
        	ZLog.e(LOG, "subject icon could not be retrieved from cache (not already fetched or ...)");
        	ZLog.printStackTrace(ce);
        }		
		
		return null;
	}
	
	
	/**
	 * Synchronized so concurrent first calls build one instance; on a cache miss the config
	 * request runs on the caller's thread. Returns null if the JSON cannot be parsed.
	 */
	public synchronized static StaticDataProvider getInstance() {
		String cacheKey = null;
		if (instance == null) {
			ICache cache = CacheFactory.getInternalCache();
			byte[] valueBytes = null;
		
			try {
				cacheKey = CacheFactory.getCacheKey("staticdata");
				valueBytes = cache.getValueBytes(cacheKey);
			} catch (CacheException e) {
				// A null key marks the cache as unusable, so the fresh response is not written
				// back.
				cacheKey = null;
			}
			if (valueBytes == null) {
				try {
					DataRequest dataRequest = DataRequestFactory.getConfig();
					RequestLowLevelExecutor executor = new RequestLowLevelExecutor();
					DataResponse dataResponse = executor.execute(dataRequest, null, null, null);
					instance = new StaticDataProvider(dataResponse.getJsonResponse());
					if (cacheKey != null) {
						try {
							// Stores the raw response text, which the else branch and initialize
							// later parse with new JSONObject.
							cache.setValueBytes(cacheKey, dataResponse.getResponseText().getBytes(), CONFIG_IN_CACHE_DURATION);
						} catch (CacheException e) {
							ZLog.printStackTrace(e);
						}
					}
				} catch (JSONException e) {
					ZLog.v(LOG, "getInstance() JSONException when creating instance");
					ZLog.printStackTrace(e);
				}
			} else {
				try {
					instance = new StaticDataProvider(new JSONObject(new String(valueBytes)));
				} catch (JSONException e) {
					ZLog.printStackTrace(e);
				}
			}
    	}
    	return instance;
    }
	
    /**
     * A cache hit builds the singleton and notifies the activity at once; a miss shows a progress
     * message and fetches asynchronously. The only value returned is true.
     */
    public static boolean initialize(StartNotloggedActivity act) {
        mActivity = act;
        String cacheKey = CacheFactory.getCacheKey("staticdata");
        ICache cache = CacheFactory.getInternalCache();
        byte[] valueBytes;
		try {
			valueBytes = cache.getValueBytes(cacheKey);
	        if (valueBytes != null) {
	        	String dataJsonString = new String(valueBytes);
	        	instance = new StaticDataProvider(new JSONObject(dataJsonString));
                mActivity.onStaticDataProviderInitialized();
	        }
	        else {
	            mActivity.onBackgroundRequestStarted(R.string.initialization_config);
	            final DataRequest dataRequest = DataRequestFactory.getConfig();
	            new StaticDataRequestProcessor().process(dataRequest, new BaseDataCallback0<StaticDataWrapper>() {
	                @Override
	                public void onSuccess(StaticDataWrapper data) {
	                    try {
	                        // The activity is notified below even if parsing fails, so instance
	                        // may still be null there.
	                        instance = new StaticDataProvider(data.getResponse());
	                    } catch (JSONException e) {
	                    	ZLog.e(LOG, "staticDataProvider jsonException");
	                        e.printStackTrace();
	                    }
	                    mActivity.onBackgroundRequestCompleted();
	                    mActivity.onStaticDataProviderInitialized();
	                }
	                @Override
	                public void onUnexpectedFail(Exception exception) {
	                	// Each timeout resends the same request with this same callback. Other
	                	// failures close the progress dialog and show the error.
	                	if(exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException){
	                		new StaticDataRequestProcessor().process(dataRequest, this);
	                	} else {
	                		mActivity.onBackgroundRequestCompleted();
	                		DialogHandler.handleError(mActivity, mActivity.getString(R.string.exception_io));
	                	}
	                	// Logging runs after either branch, including every retried timeout.
	                	ZLog.e(LOG, exception.getClass().getName());
	                	ZLog.e(LOG, "onUnexpectedFail StaticDataProvider");
	                	ZLog.e(LOG, exception.getMessage());
	                }
	            });
	        }
		} catch (CacheException e) {
			// On these failures nothing is built and the activity gets no callback.
			ZLog.printStackTrace(e);
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
		}
        
        return true;
    }
	
    /**
     * Clears the singleton and the activity so the next getInstance or initialize builds anew; the
     * cache delete runs only when an instance existed.
     */
    public static void removeInstance(){
    	if (instance != null) {
	    	try{  
		    	ICache cache = CacheFactory.getInternalCache();
		    	cache.delete("staticdata");
	    	} catch(CacheException ce){ZLog.w(LOG, "no internal cache"); }
    	}
    	instance = null;
    	mActivity = null;
    }
    
	
	public int getMinTaskPoints(){
		return minTaskPoints;
	}
	
	public int getMaxTaskPoints(){
		return maxTaskPoints;
	}

	public int getMaxResponses(){
		return maxResponses;
	}
	
	public int getPagingPerRequest(){
		return pagingPerRequest;
	}
	
	
	public int getPreloadPrevTasks(){
		return preloadPrevTasks;
	}
	
	public int getPreloadNextTasks(){
		return preloadNextTasks;
	}
	
	public int getMinBodyLength(){
		return minBodyLength;
	}

	public int getMaxBodyLength(){
		return maxBodyLength;
	}
	
	public String getFacebookAppId(){
		return facebookAppId;
	}
	
	public String getFacebookAppPermission(){
		return facebookAppPermission;
	}
	
	public boolean  isLoginFacebookEnabled(){
		return loginFacebookEnabled;
	}
	
	public String getAnalyticsId(){
		return analyticsId;
	}
	
	public String getSuggesterRootUri(){
		return suggesterRootUri;
	}
	
	public String getCometServerAddress(){
		return cometServerAddress;
	}
	
	public String getCometServerPort(){
		return cometServerPort;
	}
	
	public String getCometRoot(){
		return "http://" + this.getCometServerAddress() + ":" + this.getCometServerPort() + "/";
	}
	
	/**
	 * Null when the "grades" array was missing or unreadable.
	 */
	public ModelCollection<ModelGrade> getGrades(){
		return grades;
	}

	public ModelCollection<ModelSubject> getSubjects(){
		return subjects;
	}
}
