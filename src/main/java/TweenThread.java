/**
 * Moves owner.optionsCursorY or owner.selectedY toward target over steps renders about 40 ms
 * apart, with keys locked throughout. Position is kept in hundredths: 10 to 40 in 4 steps adds 750
 * each, giving 17, 25, 32, 40; the final assignment lands exactly on target.
 */
final class TweenThread extends Thread
{
	private int target;
	private int steps;
	private boolean options;
	
	private final GemCanvas owner;
	
	public TweenThread( GemCanvas owner, int target, int steps, boolean options )
	{
		this.owner = owner;
		this.target = target;
		this.steps = steps;
		this.options = options;
	}
	
	public final void run()
	{
		final long t = 40L;
		
		GemCanvas.setKeysLocked( owner, true );
		
		long time;
		
		final int dist = target - ( options ? owner.optionsCursorY : owner.selectedY );
		int inc = ( dist * 100 ) / steps;
		int pos = ( options ? owner.optionsCursorY : owner.selectedY ) * 100;
		
		while ( steps-- > 0 )
		{
			time = System.currentTimeMillis();
			
			pos += inc;
			
			if ( options )
				owner.optionsCursorY = pos / 100;
			else
				owner.selectedY = pos / 100;
			
			owner.render();
			
			if ( ( time = System.currentTimeMillis() - time ) < t )
			{
				try
				{
					sleep( t - time );
					yield();
				}
				catch ( Exception e ) {}
			}
		}
		
		if ( options )
			owner.optionsCursorY = target;
		else
			owner.selectedY = target;
		
		owner.render();
		
		GemCanvas.setKeysLocked( owner, false );
	}
}
