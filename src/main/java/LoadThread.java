/**
 * Loads the board, refreshes it and marks it clear.
 */
final class LoadThread extends Thread
{
	private final Board board;
	
	LoadThread( Board board )
	{
		this.board = board;
	}
	
	public final void run()
	{
		Board.load( board );
		board.refresh();
		// Status 2 is set only once the refresh has finished.
		Board.setStatus( board, 2 );
		board.finish();	
	}
	
}
