/**
 * Left-pads a char array to paddingLength with paddingChar in a new array; arrays already that
 * long come back unchanged.
 */
public final class ArrayPad
{
	public static final char[] padLeft( char[] str, char paddingChar, int paddingLength )
	{
		if ( paddingLength > str.length )
		{
			char[] padded;
			
			padded = new char[paddingLength];
			
			// Add padding to the left hand side
			for ( int i = padded.length - 1; i >= 0; --i )
				padded[i] = paddingChar;
			
			System.arraycopy( str, 0, padded, paddingLength - str.length, str.length );
			
			str = padded;
		}
		
		return str;
	}
}
