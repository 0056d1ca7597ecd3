/*
 * Application exception carrying either a literal message or a string resource id, plus optional,
 * nullable code and exception type values. The resource id is resolved only when getMessage is
 * called with a Context.
 */
package com.selrotix.helpers;

import android.content.Context;

public class SelrotixException extends Exception {

	private static final long serialVersionUID = -5441149377555093L;

	private boolean msgPassed;
	private int stringResId;
	private Integer code;
	private Integer exceptionType;
	
	public SelrotixException(String msg, Integer code, Integer exceptionType) {
		super(msg);
		this.msgPassed = true;
		this.code = code;
		this.exceptionType = exceptionType;
	}
	
	public SelrotixException(int stringResId, Integer code, Integer exceptionType) {
		// Without a Context the plain message is just the id with a marker, so id 42 gives "42
		// (this is resId)".
		super(Integer.valueOf(stringResId).toString() + " (this is resId)");
		this.msgPassed = false;
		this.stringResId = stringResId;
		this.code = code;
		this.exceptionType = exceptionType;
	}	

	public SelrotixException(String msg) {
		this(msg, null, null);
	}
	
	public SelrotixException(int stringResId) {
		this(stringResId, null, null);
	}

	public SelrotixException(String msg, Integer code) {
		this(msg, code, null);
	}
	
	public SelrotixException(int stringResId, Integer code) {
		this(stringResId, code, null);
	}
	
	public String getMessage(Context ctx) {		
		
		// msgPassed picks the source: the literal text, or the resource looked up through ctx.
		return msgPassed ? super.getMessage() : ctx.getString(stringResId);
	}
	
	public Integer getCode() {
		return code;
	}
	
	public void setCode(Integer code) {
		this.code = code;
	}
		
	public void setExceptionType(Integer exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	public Integer getExceptionType() {
		return exceptionType;
	}
}
