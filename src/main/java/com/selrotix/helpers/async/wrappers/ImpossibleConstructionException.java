/*
 * Checked exception that wrapper constructors throw when a response cannot be wrapped, such as
 * when success is false.
 */
package com.selrotix.helpers.async.wrappers;

public class ImpossibleConstructionException extends Exception{

	private static final long serialVersionUID = 4065285509477385955L;

	public ImpossibleConstructionException(String msg) {
		super(msg);
	}
	
}
