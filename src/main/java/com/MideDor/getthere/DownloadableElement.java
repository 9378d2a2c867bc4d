/*
 * Holds the description of one file or folder entry: display name, filename, URL, type and
 * compressed flag. Each field stays null, or false, until its setter is called.
 */
package com.MideDor.getthere;

public class DownloadableElement // FIXME: "Downloadable" is a misnomer: refers to a file OR folder
{
	public enum ElementType 
	{ 
			FILE, 
			FOLDER
	}
	
	private	String				mFilename;
	private	String				mName;
	private	ElementType			mType;
	private	String				mURL;
	private	boolean				mCompressed;
	
	public String getFilename() {
		return mFilename;
	}
	
	public String getName() {
		return mName;
	}
	
	public ElementType getType() {
		return mType;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public boolean isCompressed() {
		return mCompressed;
	}
	
	public void setCompressed(boolean compressed) {
		this.mCompressed = compressed;
	}
	
	public void setFilename(String filename) {
		this.mFilename = filename;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public void setType(ElementType type) {
		this.mType = type;
	}
	
	public void setURL(String url) {
		this.mURL = url;
	}
	
}
