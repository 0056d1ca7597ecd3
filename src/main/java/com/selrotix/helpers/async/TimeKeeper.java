package com.selrotix.helpers.async;

import android.os.Handler;

import com.selrotix.helpers.ZLog;
import com.selrotix.ui.ITimeObject;

import java.util.Vector;

/**
 * Thread class periodically updating registered ITimeObject instances
 *
 */
public class TimeKeeper extends Thread {
	public static final String LOG = "TimeKeeper";
	
	private static boolean threadDone;
	
	private static TimeKeeper instance = null;
	
	public static int INTERVAL_MILLISEC = 10000;
	
	/**
	 * Created on the thread that first calls getInstance, so the rescheduled runs execute on that
	 * thread's Looper.
	 */
	private final Handler mHandler = new Handler();
    
    private Vector<ITimeObject>	timeObjects = new Vector<ITimeObject>();
	
    private TimeKeeper(){
    }
    
    /**
     * Creates and starts the single keeper on first use; later calls return the same instance.
     */
    public static TimeKeeper getInstance(){
    	
    	if(null == instance){
    		
    		instance = new TimeKeeper();
    		threadDone = false;
    		// the first pass runs on the handler's thread as the later ones do: it changes views
    		instance.mHandler.post(instance);
    	}
    	
    	return instance;
    }

	/**
	 * Stops the updates and drops the instance, so the next getInstance builds and starts a new
	 * thread.
	 */
	public static void unregister(){
		if(null != instance){
			instance.stopUpdating();
			instance = null;
		}
	}
	
    public void stopUpdating(){
    
        threadDone = true;
    	mHandler.removeCallbacks(this);
    }
    
	public void register(ITimeObject to){
		
		timeObjects.add(to);
		// the updates stopped with the last object unregistered start again with this one
		if(threadDone){
			threadDone = false;
			mHandler.post(this);
		}
	}
	
	public void unregister(ITimeObject to){
		
		timeObjects.remove(to);
		// Removing the last registered object stops the periodic updates until the next register.
		if(timeObjects.isEmpty()){
			stopUpdating();
		}
	}
	
	public void updateAll(){
		
		for(int i=0;i<timeObjects.size();i++){
			ITimeObject to = timeObjects.elementAt(i);
			to.update();
		}
	}
	
	@Override
	public void run() {
		// Each pass posts itself again and then updates every object once, e.g. every 10 s with
		// the default INTERVAL_MILLISEC of 10000.
		if(!threadDone){			
			// reschedules itself on the handler until stopped
			mHandler.postDelayed(this, INTERVAL_MILLISEC);
			try {
				updateAll();
			} catch (Exception e) {
				ZLog.printStackTrace(e);
			}
		}
	}

	public final Runnable updateAll = new Runnable(){
		public void run(){
			try {
					
				for(int i=0;i<timeObjects.size();i++){
					ITimeObject to = timeObjects.elementAt(i);
					to.update();
				}
			} catch (Exception e) {
				ZLog.e(LOG,e.getMessage());
			}
		}
	};

}
