/*
 * Writes a download to a named file in a destination folder. getOutputStream fixes the target file
 * and opens it. cancelDownload deletes that file. getOutputStream must run first, because
 * mTargetFile is set only there.
 */
package com.MideDor.getthere;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DownloadToFileHandler implements DownloadHandler 
{
	protected File mDestinationFolder;
	protected String mFilename;
	protected File mTargetFile;
	
	public DownloadToFileHandler(File destinationFolder,
								 String filename )
	{
		this.mDestinationFolder=destinationFolder;
		this.mFilename=filename;
	}
	
	public OutputStream getOutputStream() throws IOException {
		File targetFile=new File(mDestinationFolder,mFilename);
		setTargetFile(targetFile);
		// FileOutputStream creates the file, or truncates an existing file of the same name.
		return new FileOutputStream(targetFile);
	}
	
	public void cancelDownload() {
		deleteTempFile();
	}
	
	protected void deleteTempFile() {
		File targetFile=getTargetFile();
		targetFile.delete();
	}
	
	public abstract String getName();
	
	/**
	 * @return the targetFile
	 */
	public File getTargetFile() {
		return mTargetFile;
	}

	/**
	 * @param targetFile the targetFile to set
	 */
	public void setTargetFile(File targetFile) {
		this.mTargetFile = targetFile;
	}

}
