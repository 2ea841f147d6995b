/**
 * Checks the current move and updates the board's status with the result.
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
		
		int status = Board.checkMove( board, Board.getFrom( board ).toString(), Board.getTo( board ).toString() );
		
		if ( status == 0 )
		{
			Board.setStatus( board, 5 );
			Board.getFromGrid( board )[Board.getRow( board )][Board.getCol( board )] = Board.getFrom( board ).toString();
			Board.getToGrid( board )[Board.getRow( board )][Board.getCol( board )] = Board.getTo( board ).toString();
			
			status = Board.checkCol( board, Board.getCol( board ) );
			
			if ( status == 0 ) Board.getSolvedGrid( board )[Board.getRow( board )][Board.getCol( board )] = true;
			
			board.refresh();
			
			if ( status == 0 ) Board.setStatus( board, 2 );
		}
		
		if ( status > 0 )
			Board.setStatus( board, 7 );
		else if ( status < 0 )
			Board.setStatus( board, 6 );
		
		board.finish();
	}
}
