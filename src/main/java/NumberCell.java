public final class NumberCell
{
	public int row;
	public int col;
	
	public int hits = 0;
	
	public char[] digits;
	
	boolean solved = false;
	
	public NumberCell( int row, int col, int value )
	{
		this.row = row;
		this.col = col;
		
		digits = String.valueOf( value ).toCharArray();
	}
}
