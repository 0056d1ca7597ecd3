/*
 * Shows counts on tab badges. Each placement's code is an index into MainActivity.balloons, and
 * the badge's own text holds the count, so increment and decrement parse it back before writing
 * the new value. A count of zero or below hides the badge and writes "0", which keeps the text
 * parseable.
 */
package com.selrotix.tr;

import android.view.View;
import android.widget.TextView;

public class BalloonManager {

	/**
	 * Codes are positions in the balloons array, not enum ordinals; TAB_PROFILE uses 4. fromInt
	 * scans linearly and returns null for an unknown code.
	 */
	public enum BalloonPlacement {
		TAB_FRIENDS(0), TAB_STREAM(1), TAB_PROFILE(4);

		private int	code;

		private BalloonPlacement(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static BalloonPlacement fromInt(int code) {
			for (int i = 0; i < BalloonPlacement.values().length; i++) {
				if (BalloonPlacement.values()[i].getCode() == code) {
					return BalloonPlacement.values()[i];
				}
			}
			return null;
		}
	}

	/**
	 * Negative values are treated like 0: the text becomes "0" and the badge is hidden.
	 */
	public void setValue(BalloonPlacement balloon, int value) {
		TextView balloonView = MainActivity.balloons[balloon.getCode()];
		if (value > 0) {
			balloonView.setText(Integer.toString(value));
			balloonView.setVisibility(View.VISIBLE);
		} else {
			balloonView.setText("0");
			balloonView.setVisibility(View.INVISIBLE);
		}
	}

	public void clear(BalloonPlacement balloon) {
		setValue(balloon, 0);
	}

	/**
	 * Has no upper bound; a badge going from 0 to 1 is made visible.
	 */
	public void increment(BalloonPlacement balloon) {
		TextView balloonView = MainActivity.balloons[balloon.getCode()];
		final int prevValue = Integer.parseInt(balloonView.getText()
				.toString());
		if (prevValue == 0) {
			balloonView.setVisibility(View.VISIBLE);
		}
		final int value = prevValue + 1;
		balloonView.setText(Integer.toString(value));
	}

	public void decrement(BalloonPlacement balloon) {
		TextView balloonView = MainActivity.balloons[balloon.getCode()];
		final int prevValue = Integer.parseInt(balloonView.getText()
				.toString());
		// At 1 or below, the balloon is hidden and its text reset to 0.
		if (prevValue > 1) {
			balloonView.setText(Integer.toString(prevValue - 1));
		} else {
			balloonView.setText("0");
			balloonView.setVisibility(View.INVISIBLE);
		}
	}
}
