/*
 * Keeps a records table of rows by cols cells on a canvas. load fills the name and score grids
 * from a record store, one record per column, and storeColumn writes a column back. add makes a
 * score pending, and a name for it is typed while status is 4. checkEntry finds the score's row in
 * the stored table and shifts the lower rows down to make room. paint and keyPressed both branch
 * on status, which show resets to loading and which setStatus and finish move on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The records table: loads it from its record store, shows it, and asks
 * for the name that goes with a new score.
 */
final class Board extends Canvas
{
	/**
	 * Up and down keys cycle the last character of the name through this string, wrapping at
	 * either end.
	 */
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final int NAME_LENGTH = 10;
	
	private final String storeName;
	private final GemCanvas owner;
	private final Font font;
	/**
	 * Key codes compared as they arrive, before any game action is looked up.
	 */
	private final int leftKey, rightKey;
	/**
	 * x, y and w place the table; width and height are the whole screen and are used only to
	 * centre text.
	 */
	private final int x, y, w, width, height;
	private final int rows, cols, rowHeight;
	
	//  1 loading, 2 clear, 3 checking, 4 typing a name, 5 accepted, 6 error, 7 refused
	private int status = 1;
	/**
	 * Adds a refusal line to the name panel; finish sets it from status 7, and show and every
	 * editing key clear it.
	 */
	private boolean refused = false;
	
	private final StringBuffer entryName = new StringBuffer();
	private final StringBuffer entryScore = new StringBuffer();
	/**
	 * Cells are indexed [row][column]; load sets each cell to an empty string before reading, so
	 * unfilled cells hold "" rather than null.
	 */
	private final String[][] nameGrid, scoreGrid;
	/**
	 * Marks cells to draw as stored; each load sets them all back to false.
	 */
	private final boolean[][] storedGrid;
	/**
	 * row is set by checkEntry; col is private and nothing in this class assigns it, so column 0
	 * is the one shown and edited; used counts the filled rows that refresh finds.
	 */
	private int row = 0, col = 0, used = 0;
	
	Board( String storeName, GemCanvas owner, Font font, int leftKey, int rightKey, int cols, int x, int y, int w, int h, int width, int height )
	{
		setFullScreenMode( true );
		
		this.storeName = storeName;
		this.owner = owner;
		this.font = font;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.cols = cols;
		this.x = x;
		this.y = y;
		this.w = w;
		this.width = width;
		this.height = height;
		
		// Each row has 2 pixels above and below its text, which paint draws at top + 2; with a
		// 12-pixel font and h of 130, rowHeight is 16 and rows is 8, the remainder dropped by
		// integer division.
		rowHeight = font.getHeight() + 4;
		rows = h / rowHeight;
		
		nameGrid = new String[rows][cols];
		scoreGrid = new String[rows][cols];
		storedGrid = new boolean[rows][cols];
	}
	
	/**
	 * Reads the table from the record store, a record a column; a new store
	 * gives empty rows.  Returns <code>false</code> if the store can't be read.
	 */
	static boolean load( Board board )
	{
		boolean loaded = true;
		RecordStore rs = null;
		
		// Clears the grids first so that rows or columns the store lacks read as empty.
		for ( int i = board.rows - 1; i >= 0; --i )
		{
			for ( int j = board.cols - 1; j >= 0; --j )
			{
				board.nameGrid[i][j] = "";
				board.scoreGrid[i][j] = "";
				board.storedGrid[i][j] = false;
			}
		}
		
		try
		{
			// With false a missing store is not created, and the not-found catch below leaves the
			// table empty while still returning true.
			rs = RecordStore.openRecordStore( board.storeName, false );
			
			// Record ids start at 1, so column j is record j + 1; records beyond cols are not
			// read.
			for ( int j = Math.min( board.cols, rs.getNumRecords() ) - 1; j >= 0; --j )
			{
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( j + 1 ) ) );
				
				// Each record is a count followed by that many name and score pairs; pairs beyond
				// rows are skipped.
				for ( int i = 0, count = dis.readInt(); i < count && i < board.rows; ++i )
				{
					board.nameGrid[i][j] = dis.readUTF();
					board.scoreGrid[i][j] = dis.readUTF();
				}
			}
		}
		catch ( RecordStoreNotFoundException e ) {}
		catch ( Exception e )
		{
			loaded = false;
		}
		finally
		{
			try
			{
				// When the store was not found, rs is still null and the exception from this call
				// is swallowed along with any other.
				rs.closeRecordStore();
			}
			catch ( Throwable t ) {}
		}
		
		return loaded;
	}
	
	static void setStatus( Board board, int status )
	{
		board.status = status;
	}
	
	/**
	 * Checks a name and a score against the stored table and makes room for
	 * them at <code>row</code>.  Returns 0, more than 0 if they are refused, or
	 * less than 0 if the record store fails.
	 */
	static int checkEntry( Board board, String name, String score )
	{
		// A blank or space-only name is refused with 1 before the store is touched.
		if ( name.trim().length() == 0 )
			return 1;
		
		// Reloading also clears storedGrid, so only marks set after this call remain.
		if ( !load( board ) )
			return -1;
		
		// Throws NumberFormatException if score is not a whole number.
		int row = board.rowFor( Integer.parseInt( score ) );
		
		if ( row == board.rows )
			return 2;
		
		// Shifts the rows from row down by one in column col and drops the last row. For example,
		// scores 300, 120 and "" with a new 200 give row 1 and leave 300, 120, 120. The cells at
		// row keep the old entry until they are overwritten.
		for ( int i = board.rows - 1; i > row; --i )
		{
			board.nameGrid[i][board.col] = board.nameGrid[i - 1][board.col];
			board.scoreGrid[i][board.col] = board.scoreGrid[i - 1][board.col];
		}
		
		board.row = row;
		
		return 0;
	}
	
	/**
	 * Writes a column of the table to its record.  Returns 0, or less than 0
	 * if the record store fails.
	 */
	static int storeColumn( Board board, int col )
	{
		RecordStore rs = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( baos );
			
			// Always writes the full row count, so load reads back every row, including the empty
			// ones.
			out.writeInt( board.rows );
			
			for ( int i = 0; i < board.rows; ++i )
			{
				out.writeUTF( board.nameGrid[i][col] );
				out.writeUTF( board.scoreGrid[i][col] );
			}
			
			byte[] data = baos.toByteArray();
			
			rs = RecordStore.openRecordStore( board.storeName, true );
			
			// Adds empty records until record id col + 1 exists, since setRecord needs an existing
			// id.
			while ( rs.getNumRecords() <= col )
				rs.addRecord( null, 0, 0 );
			
			rs.setRecord( col + 1, data, 0, data.length );
		}
		catch ( Exception e )
		{
			return -1;
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch ( Throwable t ) {}
		}
		
		return 0;
	}
	
	static StringBuffer getEntryName( Board board )
	{
		return board.entryName;
	}
	
	static StringBuffer getEntryScore( Board board )
	{
		return board.entryScore;
	}
	
	static String[][] getNameGrid( Board board )
	{
		return board.nameGrid;
	}
	
	static String[][] getScoreGrid( Board board )
	{
		return board.scoreGrid;
	}
	
	static boolean[][] getStoredGrid( Board board )
	{
		return board.storedGrid;
	}
	
	static int getRow( Board board )
	{
		return board.row;
	}
	
	static int getCol( Board board )
	{
		return board.col;
	}
	
	final int getState()
	{
		return status;
	}
	
	/**
	 * The first row whose score the given one beats, or <code>rows</code>.
	 */
	private int rowFor( int score )
	{
		int i = 0;
		
		// Stops at the first empty cell or the first stored score lower than the new one. An equal
		// score stays above, so a new 10 against a full table of 10s returns rows.
		while ( i < rows && scoreGrid[i][col].length() > 0 && Integer.parseInt( scoreGrid[i][col] ) >= score )
			++i;
		
		return i;
	}
	
	/**
	 * Returns true if the score would take a row of the stored table.
	 */
	final boolean qualifies( int score )
	{
		// If the store can't be read, no score qualifies.
		return load( this ) && rowFor( score ) < rows;
	}
	
	/**
	 * Makes the score pending: the next show asks for a name.
	 */
	final void add( int score )
	{
		entryName.setLength( 0 );
		entryScore.setLength( 0 );
		entryScore.append( score );
	}
	
	final void show()
	{
		// Status 1 makes paint show the message string until the status is moved on.
		status = 1;
		refused = false;
		repaint();
		
		new LoadThread( this ).start();
	}
	
	final void refresh()
	{
		used = 0;
		
		// Counts filled names from the top; paint numbers and writes only these rows, though it
		// draws a button for every row.
		while ( used < rows && nameGrid[used][col].length() > 0 )
			++used;
		
		repaint();
	}
	
	final void finish()
	{
		// With the table shown and a score pending, a cell already marked stored drops the pending
		// score so it is not asked for again; otherwise the name panel opens.
		if ( status == 2 && entryScore.length() > 0 )
		{
			//  A pending score asks for a name until it is stored
			if ( storedGrid[row][col] )
				entryScore.setLength( 0 );
			else
				status = 4;
		}
		else if ( status == 7 )
		{
			// Status 7 goes back to typing with the refusal line shown.
			refused = true;
			status = 4;
		}
		
		repaint();
	}
	
	protected final void keyPressed( int keyCode )
	{
		if ( keyCode == leftKey )
		{
			// The left key is ignored while checking or accepted; otherwise it drops the pending
			// score and hands the screen back to owner.
			if ( status != 3 && status != 5 )
			{
				entryScore.setLength( 0 );
				owner.showCanvas();
			}
			
			return;
		}
		
		// Every other key acts only while a name is being typed.
		if ( status != 4 )
			return;
		
		if ( keyCode == rightKey )
		{
			new CheckThread( this ).start();
			return;
		}
		
		int last = entryName.length() - 1;
		int action = getGameAction( keyCode );
		
		switch ( action )
		{
			case UP:
			case DOWN:
				// On an empty name, either key adds a first character, 'a'.
				if ( last < 0 )
				{
					entryName.append( LETTERS.charAt( 0 ) );
				}
				else
				{
					// DOWN steps by length - 1, which modulo 36 is one step back: from 'a' at
					// index 0 it gives index 35, '9'.
					int step = action == UP ? 1 : LETTERS.length() - 1;
					entryName.setCharAt( last, LETTERS.charAt( ( LETTERS.indexOf( entryName.charAt( last ) ) + step ) % LETTERS.length() ) );
				}
				break;
			case RIGHT:
			case FIRE:
				// Appends an 'a' only while the name is shorter than NAME_LENGTH, so it never
				// passes 10 characters.
				if ( last < NAME_LENGTH - 1 )
					entryName.append( LETTERS.charAt( 0 ) );
				break;
			case LEFT:
				if ( last >= 0 )
					entryName.setLength( last );
				break;
			default:
				// Other keys return without repainting and leave the refusal line shown.
				return;
		}
		
		refused = false;
		repaint();
	}
	
	protected final void paint( Graphics g )
	{
		owner.drawRecordsScreen( g, this );
		g.setFont( font );
		
		int margin = owner.getCellWidth();
		
		if ( status == 2 )
		{
			for ( int i = 0; i < rows; ++i )
			{
				int top = y + i * rowHeight;
				
				owner.drawButton( g, x, top, w, rowHeight, storedGrid[i][col], false );
				
				if ( i < used )
				{
					g.drawString( ( i + 1 ) + ".", x + margin, top + 2, Graphics.LEFT | Graphics.TOP );
					// Names start after the width of "00. ", so they line up whether a one- or
					// two-digit rank precedes them.
					g.drawString( nameGrid[i][col], x + margin + font.stringWidth( "00. " ), top + 2, Graphics.LEFT | Graphics.TOP );
					// Scores are right-aligned one margin inside the table's right edge.
					g.drawString( scoreGrid[i][col], x + w - margin, top + 2, Graphics.RIGHT | Graphics.TOP );
				}
			}
		}
		else if ( status == 4 )
		{
			// The panel grows by a line when a refusal is shown and is centred vertically; margin
			// widens it on every side.
			int lines = refused ? 4 : 3;
			int top = ( height - lines * font.getHeight() ) / 2;
			
			owner.drawPanelAt( g, x - margin, top - margin, w + ( margin << 1 ), lines * font.getHeight() + ( margin << 1 ) );
			g.drawString( Resources.getString( 32, "/s.bin" ), width / 2, top, Graphics.HCENTER | Graphics.TOP );
			// The trailing underscore marks where the next character goes.
			g.drawString( entryName.toString() + "_", width / 2, top + font.getHeight(), Graphics.HCENTER | Graphics.TOP );
			g.drawString( entryScore.toString(), width / 2, top + 2 * font.getHeight(), Graphics.HCENTER | Graphics.TOP );
			
			if ( refused )
				g.drawString( Resources.getString( 34, "/s.bin" ), width / 2, top + 3 * font.getHeight(), Graphics.HCENTER | Graphics.TOP );
			
			owner.drawRightLabel( g, Resources.getString( 31, "/s.bin" ) );
		}
		else
		{
			// Any other status shows one centred string: string 35 for status 6 and string 33
			// otherwise.
			g.drawString( Resources.getString( status == 6 ? 35 : 33, "/s.bin" ), width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE );
		}
		
		owner.drawLeftLabel( g, Resources.getString( 30, "/s.bin" ) );
	}
}
