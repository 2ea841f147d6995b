/*
 * MIDlet entry point: stores itself in a static field, builds the GemCanvas once and shows it,
 * turns a game in state 5 into the pause menu when paused, and on destroy saves a running game and
 * stops music. shutdown runs those destroy steps, then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance = null;

	private static GemCanvas screen = null;
	
	public GameMidlet()
	{
		instance = this;
		
        Resources.initScreenSize();
	}

	public void startApp()
	{
		// screen is static, so restarting after a pause reuses the canvas.
		if ( screen == null )
		{
			screen = new GemCanvas();
			screen.render();
		}
		
		Display.getDisplay( this ).setCurrent( screen );
	}
	
	public void pauseApp()
	{
		if ( screen != null && screen.state == 5 )
		{
			screen.pauseGame( false );
			screen.state = 7;
			screen.items = screen.pauseItems;
			screen.selected = 0;
			screen.layoutMenu();
			screen.render();
		}
	}
	
	public void destroyApp( boolean unconditional )
	{
		if ( screen != null && GemCanvas.gameThread != null && !screen.fromGame )
		{
			if ( !screen.paused ) screen.pauseGame( false );
			screen.saveGame();
		}
		
		if ( screen != null ) screen.stopMusic();
	}

	static void shutdown()
	{
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}
	
}
