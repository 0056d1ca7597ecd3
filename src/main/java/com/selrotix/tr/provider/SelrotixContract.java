/*
 * Shared constants: a content provider authority and the content URI scheme prefix.
 */
package com.selrotix.tr.provider;

public interface SelrotixContract {

    public static final String AUTHORITY = "com.selrotix.tr";
    public static final String SCHEME = "content://";
}
