/*
 * Splits one comma-separated line into fields and consumes the remaining text as next is called. A
 * field in double quotes may contain commas and doubled quotes, which come back as single quotes.
 * Malformed input raises ParseException with offset 0.
 */
package com.MideDor.getthere;

import java.text.ParseException;

// CSV stands for "Comma Separated Values"
public class CSVtokenizer
{
	protected static final char CHAR_COMMA = ',';
	protected static final char CHAR_QUOTE = '"';
	protected String mOriginalString;
	protected String mCurrentString;
	
	public CSVtokenizer( String data )
	{	super();
		
		mOriginalString = data;
		mCurrentString = data;
	}

	public boolean hasNext()
	{	if( mCurrentString == null )
			return false;
		return mCurrentString.length() != 0;
	}
	
	/**
	 * Returns null when nothing remains. A trailing comma leaves nothing behind, so "a," yields
	 * only "a".
	 */
	public String next() throws ParseException
	{	if( !hasNext() ) return null;
		
		char ch0 = mCurrentString.charAt( 0 );
		
		if( ch0 == CHAR_QUOTE )
		{	boolean inQuote = false;
			
			for( int pos = 1; pos < mCurrentString.length(); pos++ )
			{	char next = mCurrentString.charAt(pos);
				
				// A quote toggles inQuote; any other character after an odd run of quotes means
				// the last quote closed the field. For "a""b",c the doubled quote toggles back,
				// the comma then ends the field, and it returns a"b with c left over.
				if( next == CHAR_QUOTE)
				{	if( inQuote )		// escaped quote if the next char is a quote
					{	inQuote = false;
					}
					else
					{	inQuote = true;
					}
				}
				else if( inQuote == false ) continue;
				else
				{	// The previous quote closed the quoted string.
					String result = mCurrentString.substring( 1, pos-1 );
					String rest = mCurrentString.substring( pos ).trim();
					
					if( rest.length() == 0 )
					{	mCurrentString= "";
						return unquoteQuotedQuotes( result );
					}
					if( rest.charAt(0) != CHAR_COMMA )
					{	throw new ParseException( "", 0 );
					}
					mCurrentString = rest.substring(1);
					return unquoteQuotedQuotes( result );
				}
			}
			if( ! inQuote )	// quoted string didn't close
			{	throw new ParseException( "", 0 );
			}
			// the closing quote is the last character
			String result = mCurrentString.substring( 1, mCurrentString.length() - 1 );
			mCurrentString= "";
			return unquoteQuotedQuotes( result );
		}
		else
		{	for( int pos = 0; pos < mCurrentString.length(); pos++ )
			{	char next = mCurrentString.charAt(pos);
				if( next == CHAR_COMMA )
				{	String result = mCurrentString.substring( 0, pos );
					mCurrentString = mCurrentString.substring( pos+1 ).trim();
					return result;
				}
				else if( next == CHAR_QUOTE )
				{	throw new ParseException( "", 0 );
				}
			}
			String result = mCurrentString.trim();
			mCurrentString = "";
			return result;
		}
	}	// end .next()
	
	protected String unquoteQuotedQuotes( String s )
	{	return s.replaceAll( "\"\"", "\"" );
	}

}	// end CSVtokenizer
