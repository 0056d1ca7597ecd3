/*
 * Writes a bitmap into an object stream as raw PNG bytes and reads it back by decoding everything
 * left in the stream.
 */
package com.selrotix.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BitmapSerializator {
	public static void serialize(ObjectOutputStream oos, Bitmap bmp) throws IOException {
		if (bmp != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] buffReal = bos.toByteArray();
			// No length is written, so the bitmap must be the last data in the stream; a null
			// bitmap writes nothing.
			oos.write(buffReal, 0, buffReal.length);
		}
	}
	
	public static Bitmap unserialize(ObjectInputStream ois) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		
		int a;
		while ((a = ois.read()) != -1) {
		    bos.write(a);
		}
		
		Bitmap bmp;
		// An empty remainder, as written for a null bitmap, gives null.
		if (bos.size() == 0) {
		    bmp = null; 
		} else { // if there is at least one byte in the stream
		    byte[] realByteArray = bos.toByteArray();

		    bmp = BitmapFactory.decodeByteArray(realByteArray, 0, realByteArray.length);			
		}
		
		return bmp;
	}	
}
