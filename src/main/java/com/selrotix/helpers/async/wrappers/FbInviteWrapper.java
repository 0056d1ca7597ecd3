/*
 * Declares no members and extends none of the other wrappers.
 */
package com.selrotix.helpers.async.wrappers;

public class FbInviteWrapper {

}
