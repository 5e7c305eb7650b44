/*
 * Plays one MIDI track at a time, chosen by index into a fixed list of resource paths, and mode
 * decides whether playback is allowed. If the same track is asked for again, playTrack reuses the
 * open player; otherwise it closes that player through stopMusic before building a new one.
 * playerUpdate keeps a running count of start and stop events.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends GameBase implements PlayerListener {
	private String[] midiPaths;

	private int maxVolume;

	private int musicVolume;

	private int activeCount;

	private Player player;

	private VolumeControl volumeControl;

	public byte mode;

	public int currentTrack;

	public SoundPlayer() {
		midiPaths = new String[] { "/0.mid", "/1.mid",
				"/01.mid", "/02.mid" };
		maxVolume = 100;
		musicVolume = 50;
		mode = 1;
		currentTrack = -1;
	}

	private int volumeLevel() {
		// Scales the music volume by the cap, so 50 × 100 / 100 gives level 50.
		return musicVolume * maxVolume / 100;
	}

	public final void pauseMusic(boolean stop) {
		if (stop) {
			stopMusic();
		}
	}

	public final void playTrack(int track, int loops) {
		if (musicVolume <= 0) {
			return;
		}
		// Only the odd modes 1, 3 and 5 allow playback.
		if (mode != 1 && mode != 3 && mode != 5) {
			return;
		}
		try {
			if (player != null && currentTrack == track) {
				if (player.getState() != Player.STARTED) {
					player.start();
				}
				return;
			}
			stopMusic();
			player = createPlayer(midiPaths[track]);
			if (player != null) {
				currentTrack = track;
				// Realizing first lets getControl return the volume control, which an unrealized
				// player refuses.
				player.realize();
				player.setLoopCount(loops);
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(volumeLevel());
				}
				player.start();
			}
			return;
		} catch (Exception e1) {
			stopMusic();
			currentTrack = -1;
			player = null;
			return;
		}
	}

	private void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e1) {}
			player.deallocate();
			player.close();
			player = null;
			volumeControl = null;
			currentTrack = -1;
		}
	}

	private static Player createPlayer(String name) {
		InputStream resourceStream;
		if ((resourceStream = SoundPlayer.class.getResourceAsStream(name)) != null) {
			try {
				return Manager.createPlayer(resourceStream, "audio/midi");
			} catch (Exception e1) {
				// When creation fails, the message is drawn on the game canvas and the thread
				// sleeps 30 seconds before returning null.
				GameBase.canvas.graphics.drawString(e1.getMessage(), 40, 40, 0);
				GameBase.canvas.flushGraphics();
				try {
					resourceStream.close();
					Thread.sleep(30000L);
					return null;
				} catch (Exception e2) {
					return null;
				}
			}
		}
		return null;
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// Events are compared by identity with the PlayerListener constants.
		if (event == STARTED) {
			activeCount++;
			return;
		}
		if (event == END_OF_MEDIA || event == STOPPED) {
			activeCount--;
		}
	}

	public final void setMode(int newMode) {
		// Only 0, 1 and 5 survive: 3 becomes 0 and -2 becomes 1.
		if (newMode > 1 && newMode != 5) {
			newMode = 0;
		}
		if (newMode < 0) {
			newMode = 1;
		}
		if (mode != newMode) {
			mode = (byte) newMode;
			if (mode == 1) {
				// pauseMusic(false) does nothing, so switching to 1 leaves any playing track
				// alone.
				pauseMusic(false);
				return;
			}
			if (mode == 0 || mode == 2) {
				pauseMusic(true);
				return;
			}
			if ((mode & 1) != 0) {
				stopMusic();
			}
		}
	}
}
