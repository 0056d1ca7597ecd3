package com.selrotix.helpers;

/**
 * 
 * Intent constants for working with a QR scanner app
 *
 */
public class QRHelper {
	/**
	 * Sent as-is in intents, so each must match the scanner app's names exactly.
	 */
	public static final String intentName = "la.droid.qr.scan";
	public static final String resultName = "la.droid.qr.result";
	public static final String passAllData = "la.droid.qr.complete";
}
