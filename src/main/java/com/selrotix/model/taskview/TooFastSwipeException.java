/*
 * An exception that carries an index correction: -1 when built from the PREV fetch mode, +1 from
 * any other mode, or a given value.
 */
package com.selrotix.model.taskview;

public class TooFastSwipeException extends Exception {

	private static final long serialVersionUID = 7722042932197655353L;

	private int correctingDiff;

	public TooFastSwipeException(int correctingDiff) {
		super();
		this.correctingDiff = correctingDiff;
	}

	public TooFastSwipeException(TaskViewFetchMode fetchMode) {
		this.correctingDiff = fetchMode == TaskViewFetchMode.PREV ? -1 : 1;
	}

	public int getCorrectingDiff() {
		return correctingDiff;
	}
}
