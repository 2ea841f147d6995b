/**
 * Checks the new entry and updates the board's status with the result.
 */
final class CheckThread extends Thread
{
	private final Board board;
	
	CheckThread( Board board )
	{
		this.board = board;
	}
	
	public final void run()
	{
		Board.setStatus( board, 3 );
		
		// A zero status lets the entry into the grids; any other value skips straight to the final
		// status check.
		int status = Board.checkEntry( board, Board.getEntryName( board ).toString(), Board.getEntryScore( board ).toString() );
		
		if ( status == 0 )
		{
			Board.setStatus( board, 5 );
			// The grids take the entry before storing, so they keep it even if storeColumn fails;
			// only the stored flag waits on success.
			Board.getNameGrid( board )[Board.getRow( board )][Board.getCol( board )] = Board.getEntryName( board ).toString();
			Board.getScoreGrid( board )[Board.getRow( board )][Board.getCol( board )] = Board.getEntryScore( board ).toString();
			
			status = Board.storeColumn( board, Board.getCol( board ) );
			
			if ( status == 0 ) Board.getStoredGrid( board )[Board.getRow( board )][Board.getCol( board )] = true;
			
			board.refresh();
			
			if ( status == 0 ) Board.setStatus( board, 2 );
		}
		
		// Status now holds storeColumn's result when the check passed, so a failed store ends as 7
		// or 6 like a failed check.
		if ( status > 0 )
			Board.setStatus( board, 7 );
		else if ( status < 0 )
			Board.setStatus( board, 6 );
		
		// Reached on every path, after the last status is set.
		board.finish();
	}
}
