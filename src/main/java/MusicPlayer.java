import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time. Every call is safe when nothing is loaded, so the game runs
 * without sound.
 */
public class MusicPlayer {
	private Player player;

	public MusicPlayer() {
	}

	/** Prepares the file with the loop count (-1 = forever) without starting it. */
	public void load(String path, int loops) {
		stop();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			if (in == null) {
				throw new IOException("missing resource " + path);
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Starts or resumes the loaded music. */
	public void play() {
		if (player == null) {
			return;
		}
		try {
			player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/** Stops the music but keeps the player, so play resumes it. */
	public void pause() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/** Stops the music and releases the player. */
	public void stop() {
		if (player == null) {
			return;
		}
		pause();
		player.close();
		player = null;
	}
}
