package com.selrotix.helpers.cache;

import com.selrotix.helpers.ZLog;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class protects against the dogpile phenomena. In short: preventing
 * multiple threads to access the same resource. For example if requesting a
 * big portion of data through http and the data is not present in the cache,
 * it prevents requesting the data again while it is already requested by
 * another thread.
 */
public class CacheDogpileProtector extends HashMap<String, ReentrantLock> {
    
    private static final long serialVersionUID = -72540400591871707L;
    public static String LOG = "CacheDogpileProtector";
    
    private static CacheDogpileProtector instance = null;
    
    private String id;

    /**
     * Create a new CacheDogpileProtector instance
     * 
     */
    private CacheDogpileProtector() { }

    
    /**
     * @return a singleton instance of the CacheDogpileProtector
     */
    public static synchronized CacheDogpileProtector getInstance() {
        if (CacheDogpileProtector.instance == null) {
            CacheDogpileProtector.instance = new CacheDogpileProtector();
        }
        return CacheDogpileProtector.instance;
    }
    
    
    /**
     * Makes sure only one process can pass through this resource lock point.
     * Example:
     * 
     * queue.acquire("SOME_CACHE_KEY_ARG_1");
     * http1GET(SOME_CACHE_KEY_ARG_1); // if data is fetched from the Internet
     * and placed into the cache
     * queue.release("SOME_CACHE_KEY_ARG_1");
     * 
     * Note: When using only one acquire and release line with a string such as
     * "SOME_CACHE_KEY" there could be a possible contention in an undertermined
     * amount of time. It is crucial to acquire the resource based on some given
     * key. This call blocks until the lock is obtained.
     * 
     * 
     * @param cacheKey resource lock key
     * @throws InterruptedException when a thread has been interrupted
     */
    public void acquire(String cacheKey) throws InterruptedException {
        ReentrantLock lock = null;
        
        // The lookup-or-create runs under the map's monitor, so two threads asking for the same
        // new key always receive the same lock instance.
        synchronized (this) {
            if (!this.containsKey(cacheKey)) {
                this.put(cacheKey, new ReentrantLock());
            }
            lock = this.get(cacheKey);    
        }
        
        ZLog.d(LOG, "About to acquire by: " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
        // This blocks outside the monitor, so waiting on one key never holds up acquire or release
        // for other keys. The lock is reentrant: a thread that acquires twice must release twice.
        lock.lock();
        ZLog.d(LOG, "Acquired by: "  + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
    }
    
    
    /**
     * Frees the resource.
     * 
     * @param cacheKey resource lock key
     */
    public void release(String cacheKey) {
        ReentrantLock lock = null;
    
        synchronized (this) {
            lock = this.get(cacheKey);
        }
        if (lock != null) {
            // Unlocking from a thread that does not hold this lock throws
            // IllegalMonitorStateException. A key with no lock is ignored.
            lock.unlock();   
        }
        
        ZLog.d(LOG, "Released by: "  + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
    }
    
    
    /**
     * Checks if the key is being processed.
     * 
     * @param cacheKey resource lock key
     * @return true if the cache key is being processed
     */
    public synchronized boolean isProcessing(String cacheKey) {
        if (!this.containsKey(cacheKey)) {
            return false;
        }
       
        ReentrantLock lock = this.get(cacheKey);
        // True while any thread holds the lock, including the caller itself. The answer can change
        // as soon as the monitor is released.
        return lock.isLocked();
    }
}
