/*
 * Shows one image attachment full screen. The source comes from a serialized attachment in the
 * intent, or else from AttachmentsHandler by an integer id. If a local file exists at the path it
 * is shown; otherwise a bitmap cached under the attachment hash is shown; otherwise
 * BigDrawableFetchTask downloads it while a horizontal progress dialog follows the onChange and
 * setMax callbacks, and the result is saved to cache as JPEG and displayed by hash. onDestroy
 * cancels a pending download and clears the view.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.selrotix.helpers.AttachmentsHandler;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.ImagePreviewInfo;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.BigDrawableFetchTask;
import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.ModelAttachment;
import com.selrotix.ui.ImagePreviewView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImagePreviewActivity extends Activity implements IUploadCallback{

	@SuppressWarnings("unused")
	public static final String LOG = "ImagePreviewActivity";
	public static final String ID_INTENT = "com.selrotix.ImagePreviewActivity";


	private ImagePreviewInfo imageInfo;
	private ModelAttachment attachment;
	private String selectedImageHash;


	private ProgressDialog progressDialog;
	private BigDrawableFetchTask task;
	private ImagePreviewView imageView;


	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Intent intent = getIntent();
		// The attachment's hash is the cache key that both saveFile and getSavedFile use.
		attachment  = (ModelAttachment)intent.getSerializableExtra(ModelAttachment.class.getName());
		if(attachment != null){
			selectedImageHash = attachment.getHash();
			imageInfo = new ImagePreviewInfo(attachment.getFull());
		}else{
			// -1 is the default handed to AttachmentsHandler when the intent has no id extra.
			imageInfo = AttachmentsHandler.getInstance().getAttInfo(intent.getIntExtra(ID_INTENT, -1));
		}

		imageView = new ImagePreviewView(getApplicationContext());


		setContentView(imageView);


		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();


        try{

    		File imgFile = null;
    		if(imageInfo.getFilePath() != null){ 
    			imgFile = new  File(imageInfo.getFilePath());
    		}
    		// The path is checked again because imgFile stays null when there is no path; the
    		// cache lookup that follows decodes the whole bitmap just to test that it exists and
    		// then discards it.
    		if(imageInfo.getFilePath() != null && imgFile.exists()){
    			imageView.setImage(imageInfo);
    		}else if(getSavedFile(selectedImageHash) != null){

    			// With the hash set, the view loads the image from cache rather than from a file
    			// path.
    			imageInfo.setImgFileHash(selectedImageHash);
    			imageView.setImage(imageInfo);
    		}else{
    			progressDialog = new ProgressDialog(this);
    			progressDialog.setTitle(getString(R.string.loading));
    			progressDialog.setMessage(getString(R.string.attachment_loading));
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			progressDialog.show();

    			String url = imageInfo.getImageUrl();
    			task = new BigDrawableFetchTask(this) {
    	    		@Override
    	    		protected void onPostExecute(Bitmap result) {
    	    			super.onPostExecute(result);


    	    			// The downloaded bitmap is written to cache and recycled at once; the view
    	    			// then reads the saved copy by hash, so this activity holds no reference
    	    			// to the downloaded bitmap.
    	    			saveFile(result);
    	    			if(result != null){
    	    				result.recycle();
    	    			}

    	    			imageInfo.setImgFileHash(selectedImageHash);
    	    			imageView.setImage(imageInfo);
    	    			progressDialog.dismiss();

    	    		};
    	    	};
    			task.execute(url);


    		}
        }catch(OutOfMemoryError e){
        	// A bitmap too large for memory ends the preview with an error dialog instead of
        	// showing a partial image.
        	DialogHandler.handleError(this, getString(R.string.exception_out_of_mem_attachment));
        	this.finish();
        	
        }
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A download still running is dropped with its dialog.
		if (task != null) {
			task.cancel(true);
			// progressDialog is set in the same branch as task, so it exists whenever task does.
			progressDialog.dismiss();
		}
		imageView.clearImage();


        // Odzyskaj jak najwiecej pamieci:
        // Nie ma sygnalu, ze uzytkownik ja potrzebuje
        System.gc();
	}


	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	  mGaTracker.sendView("ImagePreviewActivity");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Only called while the download runs, after progressDialog has been created and shown.
	 */
	@Override
	public void onChange(final int size) {
		progressDialog.setProgress(size);
	}


	@Override
	public void setMax(final int max) {
		progressDialog.setMax(max);
	}


	private void saveFile(Bitmap result){


		if(result != null){

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			result.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			try {


				// The external cache is used unless external storage is MEDIA_REMOVED;
				// getSavedFile makes the same test, so reads and writes hit the same cache while
				// the storage state stays unchanged.
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)){
					CacheFactory.getExternalCache().setValueBytes(selectedImageHash, bytes.toByteArray(), 300);
				}else{
					CacheFactory.getInternalCache().setValueBytes(selectedImageHash, bytes.toByteArray(), 300);
				}
			} catch (CacheFactory.CacheException e) {
				ZLog.e(LOG, e.getMessage());
				ZLog.e(LOG, "exception");
			}
		}

	}

	/**
	 * Returns null when nothing is cached under the hash or the cache read throws, which onCreate
	 * takes as the signal to download.
	 */
	public static Bitmap getSavedFile(String selectedImageHash){



		byte[] byteArray = null;
		try {
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)){

				byteArray = CacheFactory.getExternalCache().getValueBytes(selectedImageHash);
			}else {
				byteArray = CacheFactory.getInternalCache().getValueBytes(selectedImageHash);
			}
		} catch (CacheFactory.CacheException e) {
			ZLog.e(LOG, "exception get");
		}

		if(byteArray != null){
			return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}

		return null;
	}

}
