package com.MideDor.getthere;

import java.text.Collator;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/*  Get There: Read Folder Contents
 * 
 *  Reads the HTML directory listing of a folder on the download site
 *  and turns its links into DownloadableElements.
 * 
 *  The "Parent Directory" link is skipped. All directories end with a slash "/".
 *  When a file, the file name will end in ".mapdb" or ".mapdb.gz"
 * 
 */

public class ReadFolderContents {
	
	/**
	 * readFolder calls deliverContents on success. Any exception while reading, parsing or
	 * delivering ends in deliverError instead.
	 */
	public interface FolderContentsHandler {
		// Return a List<DownloadableElement> of the folder's contents
		void deliverContents(List<DownloadableElement> contents);
		void deliverError(String errorMsg);
	}
	
    static protected String TAG = "GT Download";
    static protected String PARENT_DIR_TEXT = "Parent Directory";

    // Read the contents of the given folder, and return a List<> of
    // what we find there (or handle any errors). To do this, we parse
    // the HTML returned from reading the given folder, and return a sorted
    // linked list with the results. If we find a serious error, deliver
    // an error msg.
    public static void readFolder(BaseActivity activity, String folderURLpath,
    							FolderContentsHandler handler) {
    	
    	LinkedList<DownloadableElement> contents =
    					new LinkedList<DownloadableElement>();
    	DownloadableElement dle;

		// Get the site we'll be downloading from.
		String site = Util.getDownloadSite(activity);
		
		try {
			// Parse the HTML text returned from a read of the folder.
			Document doc = Jsoup.connect(site + folderURLpath).get();
			
			String url, name, tag;

			Elements links = doc.select("a[href]");
			for (Element e : links) {
				name = e.text();
				url = e.attr("href");
				// Ignore the link to the parent directory.
				// Also ignore missing URLs
				if (name.indexOf(PARENT_DIR_TEXT) != -1 ||
									url == null ||
									url.length() == 0)
					continue;
				// Skip anything that's a filter (e.g., "?M=A")
				if (url.charAt(0) == '?')
					continue;
				// Determine whether this URL consists of the site name
				// or only a folder (no site), relative to the current one.
				boolean relative = !(url.charAt(0) == '/' ||
									url.indexOf("//") != -1);
				// Ignore this link unless relative to this site
				// or the current folder.
				if (!relative && url.indexOf(folderURLpath) != 0)
					continue;
				
				// We have useful info!  Build up a record.
				dle = new DownloadableElement();
				// Relative links get the folder path prefixed, so every stored URL is site-rooted.
				// Absolute links got here only if they begin with folderURLpath.
				if (relative)
					dle.setURL(folderURLpath + url);
				else
					dle.setURL(url);
				
				// If the trailing char is a '/', it's a folder.
				// Otherwise, we've got a file
				
				if (url.charAt(url.length()-1) != '/') {
					// The minimum lengths require at least one character before the suffix.
					// ".mapdb" is 6 characters, so "a.mapdb" (7) is the shortest accepted;
					// ".mapdb.gz" is 9, so the minimum is 10.
					boolean isFile = (name.length() >= 7 &&
							name.substring(name.length()-6).equals(".mapdb"));
					boolean isCompressed = (name.length() >= 10 &&
							name.substring(name.length()-9).equals(".mapdb.gz"));
					if (!(isFile || isCompressed))
						continue;
										
					// Adjust values based on compression
					if (isCompressed) {
						// For example "roads.mapdb.gz" becomes "roads.mapdb", which is stored as
						// the filename. A relative URL is rebuilt from the link text without
						// ".gz", and the map name below strips the extension again to get "roads".
						name = stripOffFileExtension(name);
						if (relative)
							dle.setURL(folderURLpath + name);
					}
					
					// Build the displayed map name from the file name.
					String mapName = Util.normalizeMapName(activity,
							normalizeMapName(stripOffFileExtension(name)));
					
					// Walk up the parents until the end of this entry.
					for (Node node = e.parent(); node != null; node = node.parent()) {
						// The walk stops at the first TR or LI ancestor, or at the top of the
						// document.
						if (node instanceof Element) {
							// Is this the end of the text for this entry?
							tag = ((Element)node).tagName();
							if (tag.equalsIgnoreCase("TR") ||
										tag.equalsIgnoreCase("LI"))
								break;
						}
					}
					
					// Add the postprocessed info to the DownloadableElement
					dle.setFilename(name);
					dle.setName(mapName);
					dle.setType(DownloadableElement.ElementType.FILE);
					dle.setCompressed(isCompressed);

				} else {
					// A folder. The name is the folder within this folder.
					String folderName = stripOutSlashes(name);
					// The display name is the link text with every slash removed, e.g. "Europe/"
					// gives "Europe". No filename is set for folders.
					dle.setName(Util.normalizeMapName(activity, folderName));
					dle.setType(DownloadableElement.ElementType.FOLDER);
					dle.setCompressed(false);
				}
				
				// Determine placement based on sort order
				addElementToList(contents, dle);
			}
			
			// Deliver the goods: callback with new contents.
			handler.deliverContents(contents);
			
		} catch (Exception e) {
			// The error text is the exception's toString(), covering network, parse and handler
			// failures alike.
			handler.deliverError(e.toString());
		}
    }
    
    // Add an element to a sorted list.
    protected static void addElementToList(List<DownloadableElement> contents,
												DownloadableElement dle) {
    	String elementName, nameOnList;
    	int listSize = contents.size();
    	
    	// Sort by name, but not case-sensitive
    	Collator theCollator = Collator.getInstance();
    	// SECONDARY strength ignores case differences but still distinguishes accents.
    	theCollator.setStrength(Collator.SECONDARY);
    	
    	for (int i=0; i<listSize; ++i) {
    		// Duplicates are a case-insensitive exact match on name. The first element with a
    		// given name is kept and later ones are dropped.
    		nameOnList = contents.get(i).getName().toLowerCase();
    		elementName = dle.getName().toLowerCase();
    		
    		// Avoid duplicate entries
    		if (elementName.equals(nameOnList))
    			return;
    		
    		// Inserting before the first name that sorts after the new one keeps the list in
    		// ascending order.
    		if (theCollator.compare(elementName, nameOnList) < 0) {
    			contents.add(i, dle);
    			return;
    		}
    	}
    	
    	// We're at the end. Add to the end
    	contents.add(dle);
    }
    
    // Convert a map name into formal English, capitalizing individual words.
    // All words are presumed to be separated by dashes.
    public static String normalizeMapName(String mapName) {
    	// A null name gives an empty string, never null.
    	if (mapName == null)
    		return "";
    	
    	final char cSpace = ' ';
    	final char cDash = '-';
    	boolean capitalizeIt = true;  // start by capitalizing
    	
    	StringBuilder sb = new StringBuilder(mapName);
    	// For example "new-york-city" becomes "New York City". The first character is always
    	// uppercased, and each dash becomes a space that uppercases the character after it.
    	for (int i=0; i<mapName.length(); ++i) {
    		// If space is needed, convert the dash.
    		// If "capitalizeIt" is true, then make sure this is upper case.
    		if (capitalizeIt) {
        		char[] ch = new char[1];
        		ch[0] = sb.charAt(i);
        		String strHere = (new String(ch)).toUpperCase();
        		sb.setCharAt(i, strHere.charAt(0));
        		capitalizeIt = false;
    		} else if (sb.charAt(i) == cDash) {
    			sb.setCharAt(i, cSpace);
    			capitalizeIt = true;
    		}
    		// whatever we see besides that, leave it alone
    	}
    	return sb.toString();
    }

    // Strip off the extension from a file, including the period
    public static String stripOffFileExtension(String filename) {
    	if (filename == null)
    		return null;

    	// Cuts at the last period, so "a.mapdb.gz" gives "a.mapdb". A name with no period makes
    	// lastIndexOf return -1 and substring throw. readFolder only passes names ending in
    	// ".mapdb".
    	return filename.substring(0, filename.lastIndexOf("."));
    }
    
    // Strip out slashes from a folder name. This is not
    // restricted to trailing slashes.
    public static String stripOutSlashes(String fname) {
    	final String stripChars = "/";
    	// Removes every slash, e.g. "/a/b/" gives "ab".
    	return fname.replace(stripChars, "");
    }
    
}
