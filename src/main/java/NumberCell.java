/**
 * Holds a cell position, hit count, solved flag and value as decimal digits.
 */
public final class NumberCell
{
	public int x;
	public int y;
	
	public int hits = 0;
	
	public char[] digits;
	
	boolean solved = false;
	
	public NumberCell( int x, int y, int value )
	{
		this.x = x;
		this.y = y;
		
		digits = String.valueOf( value ).toCharArray();
	}
}
