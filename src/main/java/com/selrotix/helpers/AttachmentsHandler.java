/*
 * A single registry of image preview entries, created on first use. The index returned when an
 * entry is added is the id later used to read that entry back.
 */
package com.selrotix.helpers;

import java.util.Vector;

public class AttachmentsHandler {
	private static AttachmentsHandler instance = null;
	private static Vector<ImagePreviewInfo> attArray;
	
	public static AttachmentsHandler getInstance() {
		if (instance == null) {
			instance = new AttachmentsHandler();
		} 
		return instance;
	}
	
	private AttachmentsHandler() {
		attArray = new Vector<ImagePreviewInfo>();
	}
	
	public int add(ImagePreviewInfo newAtt) {
		attArray.add(newAtt);
		return attArray.size()-1;
	}
	
	public ImagePreviewInfo getAttInfo(int id) { 
		return attArray.elementAt(id);
	}
}
