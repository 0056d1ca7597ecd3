/*
 * Links each numeric exception_type value sent by the API to the exception class that represents
 * it. ApiSpecificException compares a reply's exception_type with getCode() of the subclass's
 * constant, and fromInt goes the other way, from a number to its constant.
 */
package com.selrotix.model.exceptions;

public enum ExceptionType {
	GENERIC(1, ApiGenericException.class),
	ACCOUNT(10, ApiAccountException.class),
	SEARCH(20, ApiSearchException.class),
	BUDDIES(30, ApiBuddiesException.class),
	TASKS_MOBILE_VIEW(40, ApiTasksMobileViewException.class),
	MODEL_VIEW(60, ApiModelViewException.class),
	RESPONSE_ADD(70, ApiResponseAddException.class),
	RESPONSE_ADD_VALIDATION(71, ApiResponseAddValidationException.class),
	FACEBOOK(80, ApiFacebookException.class),
	TICKETS(90, ApiTicketsException.class),
	FORGOT(100, ApiForgotException.class),
	PROFILE(110, ApiProfileException.class),
	NOTIFICATION(120, ApiNotificationException.class),
	TASK_LINE(130, ApiTaskLineException.class),
	COMMUNITY(140, ApiCommunityException.class),
	PUSH(150, ApiPushException.class),
	TASK_ADD(160, ApiTaskAddException.class),
	TASK_ADD_VALIDATION(161, ApiTaskAddValidationException.class);
	

	private int code;
	private Class<? extends ApiException> clazz;

	private ExceptionType(int code, Class<? extends ApiException> clazz) {
		this.code = code;
		this.clazz = clazz;
	}

	public int getCode() {
		return code;
	}
	
	public Class<? extends ApiException> getClazz() {
		return clazz;
	}

	/**
	 * All codes are distinct, so at most one constant matches. For example, 71 gives
	 * RESPONSE_ADD_VALIDATION, while 50 matches nothing and returns null.
	 */
	public static ExceptionType fromInt(int code) {
		for (int i = 0; i < ExceptionType.values().length; i++) {
			if (values()[i].getCode() == code) {
				return values()[i];
			}
		}
		return null;

	}
}
