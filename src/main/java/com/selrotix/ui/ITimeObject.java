package com.selrotix.ui;

/**
 * Interface for any time-depended object.
 */
public interface ITimeObject {
    /**
     * Called to refresh whatever this object shows that depends on time.
     */
    public void update();
}
