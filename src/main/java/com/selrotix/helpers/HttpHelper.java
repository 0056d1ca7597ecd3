package com.selrotix.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpHelper {

	/**
	 * readLine strips line terminators, so lines are joined with no separator. Example: "a\nb"
	 * becomes "ab". Bytes are decoded with the platform default charset.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();
		
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
		
		// Read response until the end
		while ((line = rd.readLine()) != null) { 
			total.append(line); 
		}
		
		// Return full string
		return total.toString();
		
	}
	
}
