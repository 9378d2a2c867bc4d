/*
 * Collects a download in memory and decodes it as UTF-8. Each getOutputStream call starts a new
 * buffer, and getResult needs that buffer to exist.
 */
package com.MideDor.getthere;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class DownloadToStringHandler implements DownloadHandler 
{
	protected ByteArrayOutputStream mByteArrayStream;
		
	public OutputStream getOutputStream() throws IOException 
	{
		mByteArrayStream = new ByteArrayOutputStream();
		return mByteArrayStream;
	}
	
	public String getResult()
	{
		try {
			return mByteArrayStream.toString("UTF8");
		}
		catch ( UnsupportedEncodingException e ) 
		{
			// An unsupported charset name yields an empty result instead of an exception.
			return "";
		}
	}
	
}
