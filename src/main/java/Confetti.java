/*
 * Creates a burst of square particles around a point, each with a random signed velocity, colour
 * from the given table, size and lifetime; update moves and shrinks them, and paint draws those
 * still alive. A particle is marked dead by setting its x to -9999, which both methods skip.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Confetti
{
	private static Random random = new Random();
	
	private short[] xs = null, ys = null, dxs = null, dys = null, startDx = null, startDy = null;
	private int[] colors = null;
	private short[] sizes = null;
	private short[] lives = null;

	public Confetti( int count, int x, int y, int mode, int boardColorTableID, int[] boardColorTable )
	{
		xs = new short[count];
		ys = new short[count];
		dxs = new short[count];
		dys = new short[count];
		startDx = new short[count];
		startDy = new short[count];
		colors = new int[count];
		sizes = new short[count];
		lives = new short[count];
		
		for ( int i = count - 1; i >= 0; --i )
		{
			// nextInt() % 21 is between -20 and 20, so particles fly both ways; x and y start
			// offset by a tenth of it.
			dxs[i] = ( short ) ( random.nextInt() % 21 );
			dys[i] = ( short ) ( random.nextInt() % 21 );

			startDx[i] = dxs[i];
			startDy[i] = dys[i];

			xs[i] = ( short ) ( x + ( dxs[i] / 10 ) );
			ys[i] = ( short ) ( y + ( dys[i] / 10 ) );

			sizes[i] = ( short ) ( 5 + Math.abs( random.nextInt() % 5 ) );

			colors[i] = boardColorTable[Math.abs( random.nextInt() % boardColorTable.length )];

			lives[i] = ( short ) ( 5 + Math.abs( random.nextInt() % 5 ) );
		}

	}

	/*
		Advances every live particle one step, shrinking it and using up
		one unit of its life, and returns the number of particles still active.
	*/

	public final int update()
	{
		int active = 0;
		int dy = 0;

		for ( int i = xs.length - 1; i >= 0; --i )
		{
			if ( xs[i] != -9999 )
			{
				// A particle reaching zero life is removed on the next call, so paint still draws
				// it once after its last move.
				if ( lives[i] == 0 )
					xs[i] = -9999;
				else
				{
					dy = ( dxs[i] / 10 );
					dxs[i] += startDx[i];

					// Subtracting the old dxs/10 keeps x at origin plus dxs/10, a steady
					// startDx/10 per step without losing fractions: startDx 7 gives dxs 14, 21, 28
					// and offsets 1, 2, 2.
					xs[i] = ( short ) ( xs[i] + ( dxs[i] / 10 ) - dy );

					dy = ( dys[i] / 10 );

					dys[i] += startDy[i];

					ys[i] = ( short ) ( ys[i] + ( dys[i] / 10 ) - dy );

					--sizes[i];
					--lives[i];
					++active;
				}
			}
		}

		return active;
	}

	public final void paint( Graphics g )
	{
		int size = 0;

		for ( int i = xs.length - 1; i >= 0; --i )
		{
			if ( xs[i] != -9999 )
			{
				// Half the size centres the square on its position.
				size = sizes[i] / 2;

				g.setColor( colors[i] );
				g.fillRect( xs[i] - size, ys[i] - size, sizes[i], sizes[i] );
			}
		}
	}

}
