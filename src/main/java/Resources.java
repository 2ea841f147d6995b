import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class Resources
{
	public static int width = -1;
	public static int height = -1;
	
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	
	//  Parses the fixed screen size string into width and height
	public static final void initScreenSize()
	{
		// If parsing fails, any field not yet assigned keeps -1.
		String width_height = "176x205";
		
		try
		{
			Resources.width = Integer.valueOf( width_height.substring( 0, width_height.indexOf( "x" ) ) ).intValue();
			Resources.height = Integer.valueOf( width_height.substring( width_height.indexOf( "x" ) + 1 ) ).intValue();
		}
		catch ( NumberFormatException e )
		{
		}
		
		Resources.leftSoftKey = -6;
		Resources.rightSoftKey = -7;
	}
	
	/**
	 * Only hits are cached, so a missing id rereads its table on every call.
	 */
	private static Hashtable cache = null;

	/**
	 * Search the string table for a specific key and return its trimmed value,
	 * or <code>null</code> if it isn't found or the table can't be read.
	 */
	private static String searchTable( String key, String strTable )
	{
		InputStream stream = null;
		String string = null;
		
		try
		{
			//  Lookup the file
			
			stream = GameMidlet.instance.getClass().getResourceAsStream( strTable );
			
			// Table layout: an int count, then that many pairs of UTF key and value. Reading stops
			// at the first match.
			DataInputStream dis = new DataInputStream( stream );
			
			//  Total number of hash items
			int count = dis.readInt();
			
			while ( count-- > 0 )
			{
				String k = dis.readUTF();
				String v = dis.readUTF();
				
				if ( k.equals( key ) )
				{
					string = v.trim();
					break;
				}
			}
		}
		catch ( Throwable t )
		{
			// A missing resource, a short table or a null instance after shutdown all give null.
			string = null;
		}
		finally
		{
			if ( stream != null )
			{
				try
				{
					stream.close();
				}
				catch ( Throwable t ) {}
			}
		}
		
		return string;
	}

	/**
	 * Returns a string loaded from a string table.
	 * 
	 * @param id The identifier for the string.
	 * @return The string, or <code>null</code> if it hasn't been found.
	 */
	static final String getString( int id, String strTable )
	{
		//  Attempt to initialize our hash table cache if necessary
		if ( cache == null )
			cache = new Hashtable();
		
		// Ids are stored in the table as decimal strings, so id 12 is searched for as "12".
		String strid = String.valueOf( id );
		
		//  The cache holds strings of every table, so its key names the table too
		String key = strTable + "#" + strid;
		
		String string;
		
		//  Attempt to retrieve the string from the cache
		if ( cache.containsKey( key ) )
			string = ( String ) cache.get( key );
		else
		{
			//  Attempt to look up the string in the specified table
			string = Resources.searchTable( strid, strTable );
			
			//  Store the search result in the cache (a Hashtable can't hold null)
			if ( string != null )
				cache.put( key, string );
		}
		
		return string;
	}
}
