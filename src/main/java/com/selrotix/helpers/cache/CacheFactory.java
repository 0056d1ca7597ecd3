package com.selrotix.helpers.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selrotix.helpers.InternalStorageHelper;
import com.selrotix.helpers.ZLog;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements a generic cache used in the app.
 * Call getExternalCache() or getInternalCache() inside this class to retrieve one or the other.
 * 
 */

public class CacheFactory {
    
    public static final String LOG = "CacheFactory";
    
    private static Context context = null;
    private static SQLiteDatabase db = null;
    
    private static boolean alreadyInitialized = false;

    
    //Cache keys definitions.
    //This way we make sure the keys are unique to thoses reused in the app.
    //And they are more flexible since they can use %s to specify the argument which makes the concept of cache argument fully relative.
    public static final String CACHE_HTTP = "http-%s-%s";
    
    public static final String CACHE_STATIC_DATA = "staticdata";
    public static final String CACHE_STATIC_DATA_ICONS = "staticdata-%s";
    
    public static final String CACHE_ROUTER = "router";
    
    public static final String CACHE_TEST = "testtest-%s";
    
    public static final String CACHE_PROFILE_DATA = "profiledata";
    public static final String CACHE_CHATS_DATA = "chatsdata";
    
    //Here you should use a placeholder which will be your friend id
    public static final String CACHE_FRIENDS_AVATARS = "friends-avatars-%s";

    
    public static final String CACHE_PROFILE_INFO = "profileinfo";
    
    
    //this is the implemented cache
    private static ICache internalCache = null;
    
    //this is the implemented cache
    private static ICache externalCache = null;
    
    private static ExternalCache.NameMangler nameMangler = null;
    
    
    public static void initialize(Context context) {
        // Only the first call takes effect until removeInstance resets the flag. Later calls keep
        // the first context and database.
        if (!CacheFactory.alreadyInitialized) {
            CacheFactory.alreadyInitialized = true;
            CacheFactory.context = context;
            
            //initialize the cache db
            CacheDBOpenHelper oh = new CacheDBOpenHelper(context, 3); //update this everytime a change has been done on the schema
            
            //Here we instantiate a local cache to implement caching
            internalCache = new InternalCache(context);
            
            // The internal cache does not need the database, so it is created before the database
            // is opened.
            db = oh.getWritableDatabase();

            // If the external cache cannot be built here, it stays null. getExternalCache then
            // retries and reports the failure as a CacheException.
            try {
                //Here we instantiate a file cache to implement caching
                externalCache = new ExternalCache(context, nameMangler, CacheDBOpenHelper.TABLE_NAME, db);
            }
            catch (NullPointerException npe) {}
        }
    }

    
    /**
     * Clears the internal storage, deletes all databases and resets the caches.
     */
    public static void removeInstance() {
        CacheFactory.alreadyInitialized = false;
        
        //Delete all recent things in the interal storage
        InternalStorageHelper.removeAll(CacheFactory.context);

        CacheFactory.internalCache = null;
        
        // This requires db to be open, so initialize must have run first. It deletes every
        // database the context lists, not only cache_db. The static context is deliberately still
        // set at this point, because removeAll and deleteDatabases both use it.
        CacheFactory.deleteDatabases();
        
        CacheFactory.db = null;
        
        CacheFactory.externalCache = null;
        CacheFactory.nameMangler = null;
    }

    
    private static void deleteDatabases() {
        // The handle is closed before the files are deleted, so no open connection points at a
        // removed database.
        CacheFactory.db.close();
        
        for (String dbName : CacheFactory.context.databaseList()) {
            CacheFactory.context.deleteDatabase(dbName);
        }
    }
    
    
    
    public static ICache getInternalCache() {
        return CacheFactory.internalCache;
    }
    
    
    
    public static ICache getExternalCache() throws CacheException {
        if (CacheFactory.externalCache == null) {
            try {
                CacheFactory.externalCache = new ExternalCache(CacheFactory.context, CacheFactory.nameMangler, CacheDBOpenHelper.TABLE_NAME, CacheFactory.db);
            }
            catch (NullPointerException npe) {
                ZLog.v(LOG, "CacheFactory getExternalCache, ABORT - storage not present");
                throw new CacheException("external storage is not readable");
            }
        }
        return CacheFactory.externalCache;
    }
    

    public static class CacheDBOpenHelper extends SQLiteOpenHelper {
        public static final String LOG = CacheFactory.LOG + ".CacheDBOpenHelper";
        
        private static final String DB_NAME = "cache_db";
        private static final String TABLE_NAME = "cache_table";
        
        public static final String KEY_FILENAME = "filename";
        public static final String KEY_SIZE = "size";
        public static final String KEY_ID = "id";
        public static final String KEY_FETCH_DATE = "fetch_date";
        public static final String KEY_EXPIRATION_DATE = "expiration_date";
        public static final String KEY_ACCESS_DATE = "access_date";
        public static final String KEY_HITS = "hits";
        
        public CacheDBOpenHelper(Context context, int version) {
            super(context, DB_NAME, null, version);
        }
        
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            ZLog.i(LOG, "onCreate");
            // id is the primary key and filename must be unique, so two rows can never share a
            // stored file.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    KEY_FILENAME + " TEXT UNIQUE," +
                    KEY_SIZE + " INTEGER," +
                    KEY_ID + " TEXT PRIMARY KEY," +
                    KEY_FETCH_DATE + " INTEGER," +
                    KEY_EXPIRATION_DATE + " INTEGER," +
                    KEY_ACCESS_DATE + " INTEGER," +
                    KEY_HITS + " INTEGER default 0" +
                    ");");
        }

        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade fails hard. Any upgrade drops the table, which loses all cached metadata
            // rows.
            if (oldVersion > newVersion) {
                throw new IllegalArgumentException("downgrade option not implemented");
            }
            
            //Upgrades drop the table and recreate it
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            onCreate(db);
        }

    }
    
    
    /******************************************************************************
     * IMPORTANT: 
     * This is an abstract class which specifies the Storage-based on which the cache should be implemented
     * This cache needs a "data store" where it can deposit the cached content.
     * For example external storage, internal storage, memory (ram), http server etc.
     * 
     *****************************************************************************/
    public static abstract class ICache {
        
        /**
         * Puts some serializable object(s) inside the cache, by key
         * If any pre-existing value is found, it will get overwritten
         * 
         * @param key Cache key
         * @param object serializable object(s)
         * @param cacheDurationInSeconds time to cache the data
         * @return true if the operation has been successful, false otherwise.
         * @throws CacheException - if an error occurs
         */
        public boolean setValueObject(String key, Object object, int cacheDurationInSeconds) 
            throws CacheException {

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The object must be Serializable, or else writeObject throws an IOException that
                // surfaces as CacheException.
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
                // The stream is closed before toByteArray so that its buffered block data is
                // flushed into baos. Reading earlier could return truncated bytes.
                oos.close();
                baos.close();

                byte[] ba = baos.toByteArray();

                return setValueBytes(key, ba, cacheDurationInSeconds);
            }
            catch (IOException ioe) {
                throw new CacheException(ioe);
            }
        }
    
        
        /**
         * Get cached value from key, as Serializable object
         * 
         * @param key the key to identify the cached content
         * @return the value stored by key
         * @throws CacheException - if an error occurs
         */
        public Object getValueObject(String key) throws CacheException {
            // retrieve data from cache
            byte[] content = this.getValueBytes(key);
            Object o = null;

            // A missing entry yields null rather than an exception.
            if (content == null) {
                return null;
            }

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(content);
                ObjectInputStream ois = new ObjectInputStream(bais);
                o = ois.readObject();
            } 
            catch (StreamCorruptedException e) {
                ZLog.printStackTrace(e);
                throw new CacheException(e.getMessage());
            } 
            catch (OptionalDataException e) {
                ZLog.printStackTrace(e);
                throw new CacheException(e.getMessage());
            } 
            catch (IOException e) {
                ZLog.printStackTrace(e);
                throw new CacheException(e.getMessage());
            } 
            catch (ClassNotFoundException e) {
                ZLog.printStackTrace(e);
                throw new CacheException(e.getMessage());
            }

            return o;

        }
        
        
        /**
         * Inserts a new cache entry. Overwrittes any pre-existing value associated with the given key.
         * 
         * @param key the key associated with the cache element
         * @param contentBytes content to store in the cache
         * @param cacheDurationInSeconds how many seconds this value should be cached
         * @return true if the content has been set successfully; false otherwise.
         * @throws CacheException - if an error occurs
         */
        public abstract boolean setValueBytes(String key, byte[] contentBytes, int cacheDurationInSeconds) throws CacheException;

        
        /**
         * Retrieves cached value form the given key.
         * 
         * @param key the key associated with the cache element
         * @return the content requested by key, or null if it doesn't exist.
         * @throws CacheException - if an error occurs
         */
        public abstract byte[] getValueBytes(String key) throws CacheException;


        /**
         * Deletes an entry from cache.
         * 
         * @param key the key of the cache entry.
         * @return true if the content has been deleted successfully; false otherwise.
         * @throws CacheException - if an error occurs
         */
        public abstract boolean delete(String key) throws CacheException;
        
        
        /**
         * Returns true if a cache entry for the given key exists and isn't expired.
         * 
         * @param key the key to check
         * @return true if the entry exists and isn't expired; false otherwise.
         * @throws CacheException - if an error occurs
         */
        public abstract boolean exists(String key) throws CacheException;
        
        
        /**
         * Gets the max size constraint set for the cache.
         * 
         * @return the maximum allowed size of the cache.
         * @throws CacheException - if an error occurs
         */
        public abstract long getMaxSize() throws CacheException;
        
        
        /**
         * Sets the max size constraint for this cache.
         * 
         * @param size the maximum size that you want to permit to the whole cache.
         * @throws CacheException - if an error occurs
         */
        public abstract void setMaxSize(long size) throws CacheException;
        
        
        /**
         * Gets the actual size occupied by the whole cache.
         * 
         * @return the occupied size.
         * @throws CacheException - if an error occurs
         */
        public abstract long getActualSize() throws CacheException;
        
        
        /**
         * Gets the actual number of elements stored in the cache (as seen by the cache itself. ).
         * 
         * @return the number of elements actually stored in the cache.
         * @throws CacheException - if an error occurs
         */
        public abstract int getCount() throws CacheException;
    }
    
    
    public static class CacheException extends Exception {
        private static final long serialVersionUID = -6123947022947666898L;

        public CacheException() {
            super();
        }
        
        public CacheException(String msg) {
            super(msg);
        }
        
        public CacheException(Exception previousException) {
            super(previousException);
        }
    }
    
    
    public static String md5(String in) {
        MessageDigest digest;
        String md5String = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            byte[] bytes = in.getBytes();
            digest.update(bytes, 0, bytes.length);
            // Leading zero nibbles are dropped by BigInteger, so the hex string can be shorter
            // than 32 characters. It is still deterministic for a given input.
            md5String = new BigInteger(1, digest.digest()).toString(16);
        } 
        catch (NoSuchAlgorithmException e) {
           ZLog.e(LOG, "CacheFactory, no such algorithm exception for MD5");
        }

        // This is null when MD5 is unavailable, and callers then build keys from the literal
        // "null".
        return md5String;
    }
 
    
    /**
     * Gets the ready-to-use cache key
     * 
     * @param cacheKey the cache key template
     * @param args the arguments for the cache which will be applied in the given order
     * @return the cache key
     * @throws IllegalArgumentException if unsufficient amounts of arguments have been passed
     */
    public static String getCacheKey(String cacheKey, String... args) throws IllegalArgumentException {
        String outCacheKey = cacheKey;
        for (int i = 0; i < args.length; i++) {
            // The search always restarts at index 0. An argument that itself contains %s is
            // therefore filled by the next argument, or it triggers the not-enough error. Example:
            // getCacheKey(CACHE_HTTP, "GET", "abc") gives "http-GET-abc".
            int firstOccurrenceIndex = outCacheKey.indexOf("%s");
            if (firstOccurrenceIndex == -1) {
                throw new IllegalArgumentException("too much arguments for given cache category");
            }

            String part1 = outCacheKey.substring(0, firstOccurrenceIndex);
            // The offset is +2 to skip the two characters of "%s".
            String part2 = outCacheKey.substring(firstOccurrenceIndex + 2);
            
            outCacheKey = part1 + args[i] + part2;
        }
        
        // A template without placeholders and no arguments is returned unchanged.
        if (outCacheKey.indexOf("%s") != -1) {
            throw new IllegalArgumentException("not enough arguments for given cache category");
        }
        
        return outCacheKey;
    }

}
