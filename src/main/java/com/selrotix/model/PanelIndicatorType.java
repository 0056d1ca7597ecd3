/*
 * Names three panel indicator kinds: MSGS, TASKS and COMMUNITY.
 */
package com.selrotix.model;

public enum PanelIndicatorType {
	MSGS, TASKS, COMMUNITY
}
