import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	//  Image for the font
	private Image image = null;

	//  Metrics for each character
	private short[] advances = null;
	private short[] offsetX = null;
	private short[] offsetY = null;

	//  Set of characters the font understand
	private char[] chars = null;

	//  Line height of the font
	private int lineHeight = 0;

	//  Width of the space character
	private int spaceWidth = 0;

	//  Additional space inserted between each glyph
	private int spacing = 0;

	/**
	 * Creates a new font.  The metrics must be provided externally.
	 */
	public BitmapFont( Image image, char[] chars, short[] advances, int offsetX, int offsetY )
	{
		// chars lists the glyphs in image order, with '\n' marking each new row. advances holds
		// one width per non-newline char, in the same order.
		this.image = image;
		this.advances = advances;
		this.spaceWidth = 5;
		this.spacing = 1;

		//  Calculate the number of lines (a new line is any line
		//  that ends with a line break character)
		int numLines = 1;

		// Rows are assumed equal in height: a 60-pixel-high image with two '\n' gives three
		// 20-pixel rows.
		for ( int i = 0; i < chars.length; ++i )
		{
			if ( chars[i] == '\n' )
				++numLines;
		}

		//  Now calculate the height of each line
		lineHeight = image.getHeight() / numLines;

		//  Remove all the line breaks from the text
		this.chars = new char[chars.length - ( numLines - 1 )];

		//  Offsets for each of the characters
		this.offsetX = new short[this.chars.length];
		this.offsetY = new short[this.chars.length];

		int j = 0;
		int x = 0;
		int y = 0;

		for ( int i = 0; i < chars.length; ++i )
		{
			if ( chars[i] != '\n' )
			{
				this.chars[j] = chars[i];
				// Offsets are stored as short, so glyph positions in the image must stay within
				// 32767.
				this.offsetX[j] = ( short ) x;
				this.offsetY[j] = ( short ) y;

				// advances is indexed by glyph, skipping line breaks, so it takes j and not i.
				x += advances[j];

				++j;
			}
			else
			{
				// A line break restarts the x offset at the left edge of the next image row.
				x = 0;
				y += lineHeight;
			}
		}
	}

	/**
	 * Draws text with the font.
	 */
	public final void draw( Graphics g, char[] text, int x, int y, int anchor )
	{
		//  Store graphics' clipping rectangle so we can restore it later
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		//  Adjust the starting vertical position based on the text alignment
		if ( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
			y -= lineHeight;
		else if ( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
			y -= lineHeight / 2;

		// TOP and BASELINE leave y unchanged. With none of LEFT, HCENTER or RIGHT set, nothing is
		// drawn.
		int index;

		//  Actually render the text
		if ( ( anchor & Graphics.LEFT ) == Graphics.LEFT || ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			//  Adjust the starting horizontal position based on the text alignment
			if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
				x -= measure( text ) / 2;

			// Characters not in the font, space included, move by spaceWidth without drawing
			// anything.
			for ( int i = 0; i < text.length; ++i )
			{
				if ( ( index = indexOf( text[i] ) ) == -1 )
				{
					//  Whitespace character - incrememnt horizontal offset
					x += spaceWidth;
				}
				else
				{
					//  Draw the character at its specified offset
					drawGlyph( g, x, y, index );

					//  Now advance horizontally
					x += advances[index] + spacing;
				}
			}
		}
		else if ( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
		{
			// Right-aligned text is laid out backwards from x. Each glyph's advance is subtracted
			// first, so it is drawn at its own left edge.
			for ( int i = text.length - 1; i >= 0; --i )
			{
				if ( ( index = indexOf( text[i] ) ) == -1 )
				{
					//  Whitespace character - decrement horizontal offset
					x -= spaceWidth;
				}
				else
				{
					x -= advances[index];

					//  Draw the character at its specified offset
					drawGlyph( g, x, y, index );

					//  Now subtract the spacing
					x -= spacing;
				}
			}
		}

		// drawGlyph narrows the clip for every glyph, so the caller's clip is put back here.
		g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
	}

	/**
	 * Returns the index of the specified character, or -1 if it's not
	 * part of the font.
	 */
	private int indexOf( char c )
	{
		// If a character is listed twice, the later entry is the one returned.
		for ( int i = chars.length - 1; i >= 0; --i )
		{
			if ( chars[i] == c )
				return i;
		}

		return -1;
	}

	/**
	 * Returns the width of the given range of the string.
	 */
	public final int measureRange(char[] text, int offset, int length)
	{
		int width = 0;
		int index = 0;

		// Sums text[offset] up to text[offset + length - 1] like measure. A length of 0 gives 0.
		for ( int i = offset + length - 1; i >= offset; --i )
		{
			if ( ( index = indexOf( text[i] ) ) == -1 )
			{
				width += spaceWidth;
			}
			else
			{
				width += advances[index] + spacing;
			}
		}

		return width;
	}
	
	/*
		Returns the width of the String.
	*/
	public final int measure( char[] text )
	{
		int width = 0;
		int index = 0;

		// Adds spacing after every glyph, the last one included, just as draw advances. HCENTER
		// therefore centres one trailing gap too.
		for ( int i = text.length - 1; i >= 0; --i )
		{
			if ( ( index = indexOf( text[i] ) ) == -1 )
			{
				width += spaceWidth;
			}
			else
			{
				width += advances[index] + spacing;
			}
		}

		return width;
	}

	/**
	 * Renders the specified glyph to the given coordinates by clipping
	 * the font image to the glyph's cell.
	 */
	private void drawGlyph( Graphics g, int x, int y, int index )
	{
		//  Set the clipping region to just the glyph
		g.setClip( x, y, advances[index], lineHeight );

		//  Draw the image at its specified offset.  Remember to use a negative offset to move
		//  the image location in the correct direction
		g.drawImage( image, x - offsetX[index], y - offsetY[index], Graphics.LEFT | Graphics.TOP );
	}

	/**
	 * Gets the height of the font in pixels.
	 */
	public final int getLineHeight()
	{
		return lineHeight;
	}
}
