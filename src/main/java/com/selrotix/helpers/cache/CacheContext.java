package com.selrotix.helpers.cache;

import com.selrotix.helpers.ZLog;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named set of cache keys.
 * 
 * Clearing the context deletes every contained key from the internal cache
 * and drops its unused lock from the CacheDogpileProtector before emptying the set.
 */


public class CacheContext extends HashSet<String> {
    public static final String LOG = "CacheContext";
    
    private static final long serialVersionUID = -72540400591871707L;

    private String id;

    /**
     * Create a new CacheContext instance
     * 
     * @param id the identifier for this context
     */
    public CacheContext(String id) {
        super();
        this.id = id;
    }

    public String toString() {
        return this.id; 
    }
    
    /**
     * Get the identifier of the CacheContext
     * 
     * @return String
     */
    public String getId() {
        return this.id;
    }

    
    @Override
    public void clear() {
        // Requires CacheFactory.initialize to have run, because the internal cache is null before
        // that call and after removeInstance.
        CacheFactory.ICache cache = CacheFactory.getInternalCache();
        
        try {
            for (String cacheKey : this) {
                ZLog.d(LOG, "Deleting cacheKey: " + cacheKey);
                cache.delete(cacheKey);
                // Under the protector's lock, and only a lock no thread holds or waits for: a held
                // one must stay for its holder's release and its waiters.
                CacheDogpileProtector protector = CacheDogpileProtector.getInstance();
                synchronized (protector) {
                    ReentrantLock lock = protector.get(cacheKey);
                    if (lock != null && !lock.isLocked() && !lock.hasQueuedThreads()) {
                        protector.remove(cacheKey);
                    }
                }
            }
        }
        catch (CacheFactory.CacheException e) {
            ZLog.printStackTrace(e);
        }
             
        // This runs even when a delete throws. The loop then stops, so later keys stay cached, but
        // they are still dropped from this set.
        super.clear();
    }
    
}
