/*
 * Checks a web listing for the newest app package, downloads a localized what's-new page, deletes
 * stale package files and hands a downloaded package to the system installer. getAppUpdateInfo
 * starts a worker thread that runs doGetAppUpdateInfo. That method fetches the update site with
 * Jsoup, parses the first link into an AppInfo and reports through one AppUpdateHandler callback.
 * The caller then sets the AppInfo's download folder, which installUpdate combines with the
 * filename to find the package. getWhatsNew passes the device language as an Accept-Language
 * header to a DownloadFileThread.
 */
package com.MideDor.getthere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppUpdate
{
	public static final String WHATS_NEW_URL = "http://getthere.example/GetThere/newest.html";
	public static final String HTTP_HEADER_LANGUAGE = "Accept-Language";
	
	/**
	 * Receives the outcome of doGetAppUpdateInfo; when started through getAppUpdateInfo, these
	 * callbacks run on the worker thread, not the UI thread.
	 */
	public interface AppUpdateHandler
	{
		public void deliverUpdate( AppInfo appInfo );
		public void deliverNoUpdate();
		public void deliverError( String details );
	}
	
	public interface FileChooser
	{
		public boolean choose( File file );
	}
	
	public static class GetAppUpdateThread extends Thread
	{	private AppUpdateHandler mHandler;
		
		public GetAppUpdateThread( AppUpdateHandler handler )
		{	super();
			mHandler = handler;
		}
		
		public void run()
		{	AppUpdate.doGetAppUpdateInfo( mHandler );
		}
	}
	
	public static class GetWhatsNewThread extends Thread
	{	private DownloadToStringHandler mHandler;
		
		public GetWhatsNewThread( DownloadToStringHandler handler )
		{	super();
			mHandler = handler;
		}
		
		public void run()
		{	AppUpdate.doGetWhatsNewInfo( mHandler );
		}
	}
	
	public static class DownloadWhatsNewHandler extends DownloadToStringHandler
	{
		public void downloadProgress( long bytes, long max )				{	}
		public void downloadCompleted() { String s = getResult(); }
		public void downloadError( String details )							{	}
		public boolean canCancelDownload() {	return false;	}
		public void cancelDownload()
		{	return;
		}
	}
	
	/**
	 * Describes one listed package; parsed fields stay null when the filename or listing lacks the
	 * matching pattern, and the parser never sets the download folder.
	 */
	public static class AppInfo
	{	String mFilename;
		String mVersion;
		String mBuild;
		Date mDate;
		File mDownloadFolder;
		public AppInfo()
		{	return;
		}
		public AppInfo( String aFilename, String aVersion, String aBuild, Date aDate )
		{	mFilename = aFilename;
			mVersion = aVersion;
			mBuild = aBuild;
			mDate = aDate;
		}
		public String getBuild()
		{	return mBuild;
		}
		public Date getDate()
		{	return mDate;
		}
		public File getDownloadFolder()
		{	return mDownloadFolder;
		}
		public String getFilename()
		{	return mFilename;
		}
		public String getVersion()
		{	return mVersion;
		}
		public void setBuild( String value )
		{	mBuild = value;
		}
		public void setDate( Date aTimestamp )
		{	mDate = aTimestamp;
		}
		public void setDownloadFolder( File aFolder )
		{	mDownloadFolder = aFolder;
		}
		public void setFilename( String value )
		{	mFilename = value;
		}
		public void setVersion( String value )
		{	mVersion = value;
		}

	}
	
	/**
	 * Selects files for deleteOldFiles: those whose last four characters are ".apk" in any case,
	 * except the one named exactly as retained. With "new.apk" retained, "old.APK" is chosen and
	 * "new.apk" is kept; a three-character name like "abc" yields an empty extension and is kept.
	 */
	public static class AllOtherApkFiles implements FileChooser
	{
		protected String mFilenameToRetain;
		public AllOtherApkFiles( String filenameToRetain )
		{	super();
			mFilenameToRetain = filenameToRetain;
		}
		public boolean choose( File file )
		{	String filename = file.getName();
			String originalExtension = "";
			if( filename.length() >= 4 )
				originalExtension = filename.substring( filename.length() - 4 );
			
			boolean isApk = originalExtension.equalsIgnoreCase( ".apk" );
			boolean isRetained = filename.equals( mFilenameToRetain );
			boolean apkToDelete = isApk && !isRetained;
			
			return apkToDelete;
		}
	}
	
	/**
	 * Returns at once; the result arrives later through the handler, called from the new thread.
	 */
	public static void getAppUpdateInfo( AppUpdateHandler handler )
	{	GetAppUpdateThread thread = new GetAppUpdateThread( handler );
		thread.start();
	}
	
	// Reads the newest file name, version, build and date from the update site's listing.
	public static void doGetAppUpdateInfo( AppUpdateHandler handler )
	{	AppInfo info = null;
		Document doc;
		String pre;

		info = new AppInfo();

		try
		{	doc = Jsoup.connect( Util.getAppUpdateSite() ).get();
			pre = doc.select("pre").html();

			Elements linkElements = doc.select("a[href]");

			// Only the first link on the page is used. A page without links counts as no update,
			// while any exception, including a network failure, goes to deliverError with its
			// message.
			if( linkElements.size() > 0 )
			{	Element linkElement = linkElements.get(0);
				String filename = linkElement.text();
				info.setFilename( filename );
				
				String string;
				
				// Version is the first "v" followed by digits and dots, minus the "v"; build is
				// the first "b" followed by digits. For link text "app-v1.4.2-b37.apk" this gives
				// version "1.4.2" and build "37".
				Pattern pattern = Pattern.compile("v[\\.0-9]+");
				Matcher matcher = pattern.matcher( filename );
				if( matcher.find() )
				{	int start = matcher.start();
					int end = matcher.end();
					string = filename.substring( start, end );
					string = string.substring(1);
					info.setVersion( string );
				 }
				
				pattern = Pattern.compile("b\\d+");
				matcher = pattern.matcher( filename );
				if( matcher.find() )
				{	int start = matcher.start();
					int end = matcher.end();
					string = filename.substring( start, end );
					string = string.substring(1);
					info.setBuild( string );
				 }

				// The date is searched only in the preformatted text after this link's own markup,
				// so a date listed before it isn't picked up. The first run shaped like yyyy-MM-dd
				// is parsed, and on a parse failure the date stays null.
				String cite = linkElement.outerHtml();
				int posEndOfCite = pre.indexOf( cite ) + cite.length();
				string = pre.substring( posEndOfCite );

				pattern = Pattern.compile("\\d+-\\d+-\\d+");
				matcher = pattern.matcher( string );
				if( matcher.find() )
				{	int start = matcher.start();
					int end = matcher.end();
					string = string.substring( start, end );
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try
					{	Date date = sdf.parse( string );
						info.setDate( date ); 
					} catch( ParseException e )
					{
					}
				 }
				
				// Delivered even when version, build or date weren't found.
				handler.deliverUpdate( info );
			}
			else
			{	handler.deliverNoUpdate();
			}
		}
		catch (Exception ex)
		{	handler.deliverError( ex.getMessage() );
		}
		return;
	}

	public static void getWhatsNew( Activity activity, DownloadToStringHandler handler )
	{	Map<String,String> moreInfo = makeMoreInfoForTextDownload( activity );
		DownloadFileThread thread = new DownloadFileThread( activity, AppUpdate.WHATS_NEW_URL, false, 0, handler, moreInfo );
		thread.start();
	}

	/**
	 * Produces an empty map when the configuration or locale is missing; for a French-Canadian
	 * locale the header value is just "fr".
	 */
	public static Map<String,String> makeMoreInfoForTextDownload( Context activity )
	{	Map<String,String> moreInfo = new HashMap<String,String>();
		Configuration configuration = activity.getResources().getConfiguration();
		if( configuration != null )
		{	Locale locale = configuration.locale;
			if ( locale != null )
			{	String localeLanguage = locale.getLanguage();
				moreInfo.put( HTTP_HEADER_LANGUAGE, localeLanguage );
			}
		}
		return moreInfo;
	}

	public static void doGetWhatsNewInfo( DownloadToStringHandler handler )
	{	return;
	}

	/**
	 * Deletes nothing when chooser is null; each file the chooser accepts is deleted, and the
	 * result of the delete isn't checked.
	 */
	public static void deleteOldFiles( File folder, FileChooser chooser )
	{	File[] files = folder.listFiles();
		for( File file : files )
		{	if( chooser != null )
				if( chooser.choose( file ) )
					file.delete();
		}
	}

	/**
	 * The download folder and filename must both be set on info. The file is exposed through a
	 * FileProvider whose authority is the package name plus ".provider", which has to match the
	 * provider declared for the app.
	 */
	public static void installUpdate( Activity activity, AppInfo info )
	{	Intent promptInstall = null;
		File downloadFolder = info.getDownloadFolder();
		String filename = info.getFilename();
		File updateFile = new File( downloadFolder, filename );
		
		String authority = activity.getApplicationContext().getPackageName() + ".provider";
		Uri updateFileUri = FileProvider.getUriForFile( activity, authority, updateFile);

		promptInstall = new Intent( Intent.ACTION_INSTALL_PACKAGE );
		
		promptInstall.setDataAndType( updateFileUri, "application/vnd.android.package-archive" );
		// setFlags replaces all flags, so it must come before addFlags; the read grant lets the
		// installer open the content URI.
		promptInstall.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		promptInstall.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// A failure to start the installer is caught here and isn't reported to the caller.
		try
		{	activity.startActivity( promptInstall );
		}
		catch( Exception e )
		{	e.toString();
		}
		catch( Error e )
		{	e.toString();
		}
	}

}
