/*
 * Lets code ask whether an operation has been cancelled.
 */
package com.selrotix.helpers.async;

public interface CancelStateHolder {
    public boolean isCancelled();
}
