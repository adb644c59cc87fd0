/*
 * Runs the MIDlet lifecycle: it shows the menu, creates, starts, stops and drops the single static
 * GameEngine, and moves the display between the menu and the game canvas. startApp shows the menu
 * or resumes an engine that pauseApp stopped, and destroyApp saves the game before quitting. Small
 * values are kept in record stores of one record each, which writeRecord replaces and readRecord
 * returns, used for the sound mode and the high score. Sound effects and music use separate
 * players, and playerUpdate restarts the music when an effect ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Privateers extends MIDlet
implements PlayerListener
{
	public Display display;
	public MenuScreen menu;
	public static GameEngine engine;
	Player musicPlayer;
	Player soundPlayer;

	/**
	 * 0 plays music and sounds, 1 sounds only, 2 nothing; kept as a single byte under "snd".
	 */
	public static int soundMode=0;
	public Privateers()
	{
		try
		{
			// A missing record makes readRecord return null and the indexing throw, leaving mode
			// 0.
			soundMode = readRecord("snd")[0] ;
		}
		catch(Exception e){}
	}

	public void startApp()
	{
		// An engine whose running flag is clear was stopped by pauseApp and is resumed; with no
		// engine or a running one the menu is shown.
		if( null == engine || engine.running )
		{
			display = Display.getDisplay(this);
			showMenu();
		}
		else // game thread must have been interrupted e.g takeout, message
		{
			engine.resumeThread();
		}
	}

	public void showMenu()
	{
		menu = new MenuScreen(this);
		menu.reset();
		display.setCurrent(menu);
		if( menu.skipSplash ) // pause to show splash screen
		{
			try
			{
				Thread.sleep(2500);
			}
			catch(InterruptedException ie) {}
		}
		// Cleared so later calls, such as from returnToMenu, skip the pause.
		menu.skipSplash = false;
		menu.repaint();
	}

	public void pauseApp()
	{
		// if game is still running its thread must be interrupted
		if( null != engine && engine.running  )
			engine.stopThread();
		stopMusic();
		System.gc();
	}

	public void destroyApp(boolean unconditional)
	{
		menu=null;
		if( null != engine ) // game engine must have existed
		{
			// The game is saved before the thread stops and the references are dropped.
			engine.saveGame();
			engine.stopThread();
			engine.canvas = null;
			engine = null;
			menu = null;
		}
		stopMusic();
		System.gc();
		notifyDestroyed();
	}

	public void launchGame(int nation, int difficulty)
	{
		System.gc(); // reclaim memory from menu hopefully
		createEngine(nation, difficulty);
		engine.startThread();
		menu = null;
		System.gc(); // reclaiming menu memory
		display.setCurrent(engine.canvas);
	}

	public void continueGame()
	{
		// Zero nation and difficulty are passed; loadGame runs before startThread, so loading
		// finishes before the thread starts.
		createEngine(0,0);
		engine.loadGame();
		engine.startThread();
		display.setCurrent(engine.canvas);
	}

	public void returnToMenu()
	{
		// write highscore
		saveHighScore();
		// The engine is released only after saveHighScore has read its reputation.
		engine.stopThread();
		engine.canvas=null;
		engine.world=null;
		engine = null;
		stopMusic();
		System.gc();
		showMenu();
	}

	public int readHighScore()
	{
		int score=0;
		try
		{
			ByteArrayInputStream bin = new
			ByteArrayInputStream(readRecord("hscore"));
			DataInputStream dataIn = new DataInputStream(bin);
			score = dataIn.readInt(); // the whole thing is an int
			dataIn.close();
			bin.close();
		}
		catch(Exception e) {} // silently ignore
		return score;
	}

	static byte[] readRecord(String recordName)
	{
		byte[] result = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			// Only the first record is read; writeRecord leaves exactly one.
			result = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// null on any failure, including a store that does not exist.
		return result;
	}

	private void saveHighScore()
	{
		try
		{
			// readHighScore yields 0 when nothing is stored, so the first positive reputation is
			// always saved.
			if( readHighScore() < engine.reputation )
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bout );
				dataOut.writeInt(engine.reputation);
				writeRecord("hscore",bout.toByteArray());
				dataOut.close();
				bout.close();
			}
		}
		catch(IOException ex) {}
		// user never sees
	}

	static void writeRecord(String recordName, byte[] data)
	{
		// first delete the old store
		try
		{
			// Deleting first leaves the recreated store with this data as its only record.
			RecordStore.deleteRecordStore(recordName);
		}
		catch (RecordStoreNotFoundException rsnfe ) { } // no prob
		catch (RecordStoreException rse) { }
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordName, true); //create
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}
	}


	private void createEngine(int nation, int difficulty)
	{
		// Any previous engine's thread is stopped before the new engine replaces it.
		if( engine != null )
		{
			engine.stopThread();
			engine = null;
			System.gc();
		}
		engine = new GameEngine(this,nation,difficulty);
	}


	public void playSound(String filename, int loops)
	{
		if( 2 == soundMode ) return; // silent
		InputStream ins=null;
		// dont override a sound that's still running
		if( null != soundPlayer &&
		soundPlayer.getState() == Player.STARTED ) return;
		if( soundPlayer != null )
		{
			soundPlayer.deallocate();
			soundPlayer.close();
		}
		try
		{
			ins = this.getClass().getResourceAsStream(filename);
			soundPlayer =
			Manager.createPlayer(ins,"audio/x-wav");
			soundPlayer.addPlayerListener(this);
			soundPlayer.setLoopCount(loops);
			// Music is stopped for the effect and restarted by playerUpdate at END_OF_MEDIA.
			if( null != musicPlayer )
				musicPlayer.stop();
			soundPlayer.start();
		}
		catch (Exception ex)
		{
		}
	}

	public void playMusic(String filename)
	{
		stopMusic();
		if( 0 != soundMode ) return; // music only when all sound is on
		InputStream ins=null;
		try
		{
			ins = this.getClass().getResourceAsStream(filename);
			musicPlayer=Manager.createPlayer(ins,"audio/midi");
			musicPlayer.addPlayerListener(this);
			musicPlayer.realize();
			// A loop count of -1 repeats the music indefinitely.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
			ins.close();
		}
		catch (Exception ex)
		{
		}
	}

	public void playerUpdate(Player player, String event, Object data)
	{
		if( player.equals(soundPlayer) )
		{
			// intent is to resume music when sound has stopped
			if( event == PlayerListener.END_OF_MEDIA &&
			null != musicPlayer )
				try
				{
					musicPlayer.start();
				}
				catch(MediaException me) {}
		}
	}
	public void stopMusic()
	{
		if( null == musicPlayer ) return;
		if( musicPlayer.getState() == Player.STARTED )
		try
		{
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null; // closed: a sound must not stop or restart it
		}
		catch( MediaException me) {}
	}

	public void playClick()
	{
		if( 2 == soundMode ) return; // silent
		try
		{
			// Plays note 85 for 70 ms at volume 100.
			Manager.playTone(85,70,100);
		}
		catch(MediaException me) {}
	}
	static void cycleSoundMode()
	{
		// Cycles 0, 1, 2, 0 and stores the new mode at once.
		soundMode = (soundMode+1)%3;
		Privateers.writeRecord("snd", new byte[]{(byte)soundMode});
	}
}
