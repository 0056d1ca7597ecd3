/*
 * Stores each entry as three internal-storage values whose names share the MD5 hash of the URL:
 * the content bytes, the content length as text, and the expiry time in milliseconds as text.
 * setValueBytes writes all three. getValueBytes first checks expiry through internalExists, then
 * reads the stored length, then reads that many content bytes. An expired or unreadable entry is
 * removed through delete. The private helpers take no lock of their own and rely on the
 * synchronized public method that calls them.
 */
package com.selrotix.helpers.cache;

import android.content.Context;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.InternalStorageHelper;

/**
 * This class implements the internal storage cache.
 * 
 * Requests write entries on their own threads while the UI thread reads them, so an entry's three
 * files are written, read and deleted under the cache's lock.
 */

public class InternalCache extends CacheFactory.ICache {
    
    private Context context = null;

    /**
     * Static, so every instance shares the values loaded by the most recent constructor.
     */
    private static int maxSize = 0;
    private static int actualSize = 0;
    
    private final static int DEFAULT_MAX_SIZE = 1048576; // #Byte = 1MB
    
    private final static String MAX_SIZE = "CACHE_max_size";
    private final static String ACTUAL_SIZE = "CACHE_actual_size";
    
    private final static String CONTENT_PREFIX = "CACHE_CONTENT_";
    private final static String SIZE_PREFIX = "CACHE_SIZE_";
    private final static String EXPIRY_TIME_PREFIX = "CACHE_EXPIRATION_";

    
    /**
     * You should call CacheFactory.getInternalCache() instead to get the cache.
     * 
     * @param context the application context
     */
    InternalCache(Context context) {
        this.context = context;

        String maxSizeString = InternalStorageHelper.getValue(context, InternalCache.MAX_SIZE, 17);
        // A missing stored value falls back to 1 MB; a non-numeric stored string makes
        // Integer.valueOf throw NumberFormatException.
        InternalCache.maxSize = (maxSizeString == null) ? InternalCache.DEFAULT_MAX_SIZE : Integer.valueOf(maxSizeString); 
    
        String actualSizeString = InternalStorageHelper.getValue(context, InternalCache.ACTUAL_SIZE, 17);
        InternalCache.actualSize = (actualSizeString == null) ? 0 : Integer.valueOf(actualSizeString);
    }
 
    
    public boolean setValue(String url, String content, int cacheDurationInSeconds) throws SelrotixException {
        return this.setValueBytes(url, content.getBytes(), cacheDurationInSeconds);
    }
    
    
    @Override
    public synchronized boolean setValueBytes(String url, byte[] contentBytes, int cacheDurationInSeconds) {

        // The same URL always hashes to the same three names, so writing a key again overwrites
        // the earlier entry.
        final String filenameHashed = CacheFactory.md5(url);
        
        // The 1000L literal makes the multiplication run in long, so large durations do not
        // overflow int; for example, 3600 seconds at time T gives T + 3,600,000.
        long expiryTime = System.currentTimeMillis() + cacheDurationInSeconds * 1000L;
        
        boolean success = true;
        
        // The non-short-circuit &= makes all three writes run even after one fails; the result is
        // true only if every write succeeded.
        success &= InternalStorageHelper.setValue(this.context, CONTENT_PREFIX + filenameHashed, contentBytes);
        success &= InternalStorageHelper.setValue(this.context, SIZE_PREFIX + filenameHashed, Integer.toString(contentBytes.length));

        //Expiration time
        return success & InternalStorageHelper.setValue(this.context, EXPIRY_TIME_PREFIX + filenameHashed, Long.toString(expiryTime));
    }
    
    
    public String getValue(String url) {
        byte[] valueBytes = this.getValueBytes(url);
        return valueBytes == null ? null : new String(valueBytes);
    }
    
    
    @Override
    public synchronized byte[] getValueBytes(String url) {
        byte[] value = this.internalGetValue(url);

        //if value was not correctly retrieved then we delete the corrupt cache
        if (value == null) {
            // Null covers a missing, expired or unreadable entry; deleting clears partial
            // leftovers, such as content saved without a size value.
            this.delete(url);
        }

        return value;
    }

    
    @Override
    public synchronized boolean exists(String url) throws CacheFactory.CacheException {
        final String filenameHashed = CacheFactory.md5(url);
        return this.internalExists(url, filenameHashed);
    }

    
    private boolean internalExists(String url, String filenameHashed) {  
        boolean success = false;
        String expTimeString = InternalStorageHelper.getValue(this.context, EXPIRY_TIME_PREFIX + filenameHashed, 47);
        
        if (expTimeString != null) {
            long expTime = Long.valueOf(expTimeString);

            long currentTime = System.currentTimeMillis();
            
            // The comparison is strict, so at exactly expTime the entry still counts as present;
            // an expired entry is deleted here, so exists can change storage.
            if (currentTime > expTime) {
                this.delete(url);
            }
            else {
                success = true;
            }
        }
        
        return success;
    }
    

    
    private byte[] internalGetValue(String url) {
        byte[] value = null;
        
        final String filenameHashed = CacheFactory.md5(url);

        if (this.internalExists(url, filenameHashed)) {
            //Content size            
            String fileSizeString = InternalStorageHelper.getValue(this.context, SIZE_PREFIX + filenameHashed, 23);

            if (fileSizeString != null) {
                // The stored length tells getValueBytes how many bytes to read; if the size value
                // is absent, no content is read and null is returned.
                int fileSize = Integer.valueOf(fileSizeString);
                value = InternalStorageHelper.getValueBytes(this.context, CONTENT_PREFIX + filenameHashed, fileSize, true);
            }
        }
        
        return value;
    }

    
    @Override
    public synchronized boolean delete(String url) {
        boolean success = true;
        
        final String filenameHashed = CacheFactory.md5(url);

        // All three cleanups run even if an earlier one fails; the result is true only if each one
        // succeeded.
        success &= InternalStorageHelper.cleanValue(this.context, EXPIRY_TIME_PREFIX + filenameHashed);
        success &= InternalStorageHelper.cleanValue(this.context, CONTENT_PREFIX + filenameHashed);
        success &= InternalStorageHelper.cleanValue(this.context, SIZE_PREFIX + filenameHashed);
    
        return success;
    }

    
    @Override
    public void setMaxSize(long size) {
        // not implemented yet
    }

    
    @Override
    public long getMaxSize() {
        return 0;
    }

    
    @Override
    public long getActualSize() {
        return -13;
    }

    
    @Override
    public int getCount() {
        return -1;
    }
    
    
}
