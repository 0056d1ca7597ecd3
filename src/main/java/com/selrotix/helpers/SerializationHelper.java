/*
 * Converts an object to a byte array with standard Java serialization and back again, logging and
 * returning null on failure instead of throwing.
 */
package com.selrotix.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SerializationHelper {

	public static final String LOG = "SerializationHelper";
	
	/**
	 * The object and everything it references must be Serializable; otherwise writeObject throws
	 * NotSerializableException, an IOException, and the result is null.
	 */
	public static byte[] serializeObject(Object o) {
        byte[] barray = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(o);
            out.close();
            barray = bos.toByteArray();
        }
        catch (IOException ex) {
            ZLog.e(LOG, "serializeObject, error");
        }  
        return barray;
    }
	
	/**
	 * Returns null for an unknown class or unreadable bytes. The result comes back as Object, so
	 * the caller must cast it.
	 */
	public static Object deserializeObject(byte[] barray) {
		Object o = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(barray));
			o = in.readObject();
			in.close();
		}
		catch (ClassNotFoundException e) {
            ZLog.e(LOG, "deserializeObject, class not found error");
        }
		catch (IOException e) {
			ZLog.e(LOG, "deserializeObject, io error");
		}
		return o;
	}
}
