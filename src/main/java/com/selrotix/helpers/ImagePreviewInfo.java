/*
 * Holds the state of one image preview. Its source is either a local file path or a URL, and it
 * also keeps the pixel size, file hash, position and scales. Each constructor sets one source,
 * leaves the other null, marks the size and scales as unknown with -1 and leaves the hash null;
 * the setters fill these in later. The position is not set by either constructor, so it starts at
 * 0.
 */
package com.selrotix.helpers;

import java.io.File;

public class ImagePreviewInfo {
	
	private String imageUrl;
	private String filePath;
	private float posX;
	private float posY;
	private float scaleFactor;
	private float defaultScale;
	private int imgWidth;
	private int imgHeight;
	private String imgFileHash;

	public ImagePreviewInfo(File imgFile) {
		this.filePath = imgFile.getAbsolutePath();
		this.imageUrl = null;
		// -1 marks a scale or size that has not been set yet.
		this.scaleFactor = -1;
		this.defaultScale = -1;
		this.imgWidth = -1;
		this.imgHeight = -1;
		this.imgFileHash = null;
	}

	public ImagePreviewInfo(String imageUrl) {
		this.imageUrl = imageUrl;
		this.filePath = null;
		this.scaleFactor = -1;
		this.defaultScale = -1;
		this.imgWidth = -1;
		this.imgHeight = -1;
		this.imgFileHash = null;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public float getDefaultScale() {
		return defaultScale;
	}

	public void setDefaultScale(float defaultScale) {
		this.defaultScale = defaultScale;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imWidth) {
		this.imgWidth = imWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}
	
	public String getImgFileHash() {
		return imgFileHash;
	}
	
	public void setImgFileHash(String imgFileHash) {
		this.imgFileHash = imgFileHash;
	}
	
	public void setImgHeight(int imHeight) {
		this.imgHeight = imHeight;
	}



	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

}
