/*
 * Caches up to two MIDI players keyed by setting names and plays one at a time. A setting name
 * resolves through AdSettings to a resource path; loadSound fills a free slot or evicts the
 * oldest, and playSound stops everything, loads on demand and starts the chosen player. players
 * and soundNames are parallel arrays indexed by slot.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.engine.ads.core.AdSettings;

public final class SoundPlayer {
	
	/**
	 * Applied to each new player's VolumeControl; at 100 the control is left untouched.
	 */
	private static int volume = 80;
	// how many sounds can be loaded at once
	private static int maxSounds = 2;
	private static Player players[] = new Player[maxSounds];
	private static String soundNames[] = new String[maxSounds];
	private static String lastSound = "";
	
	//=====================================================================
	
	// load the sound whose path is stored under the given name
	public static void loadSound(String soundName) {
		// Slots stay in load order: with A in slot 0 and B in slot 1, loading C closes A, moves B
		// to 0 and puts C in 1.
		int idx = -1;
		try {
			
			// get actual sound name
			String soundPath = AdSettings.getString(soundName);
			if (soundPath == null) return;
			
			// find first null player
			for (int i = 0; i < players.length; i++)
				if (players[i] == null) {
					idx = i;
					break;
				}
			
			// get rid of last one
			if (idx == -1) {
				System.out.println("POP SOUND");
				if (players[0] != null) {
					// clear old sound
					try { players[0].stop(); } catch (Exception x){}
					try { players[0].deallocate(); } catch (Exception x){}
					try { players[0].close(); } catch (Exception x){}
					
					// shift all players and sound names
					for (int i = 1; i < players.length; i++) {
						players[i - 1] = players[i];
						soundNames[i - 1] = soundNames[i];
					}
					// set last player to null
					players[players.length - 1] = null;
					soundNames[players.length - 1] = null;
				}
				idx = players.length - 1;
			}
			
			// load new sound
			System.out.println("LOADING SOUND: " + idx);
			players[idx] = Manager.createPlayer(AdSettings.midlet.getClass().getResourceAsStream(soundPath), 
					"audio/midi");
            players[idx].realize();

            // set the volume if were not at 100%
    		if (volume != 100) {
            	VolumeControl vc =
            		(VolumeControl)players[idx].getControl(
            				"VolumeControl");
            	if (vc != null) vc.setLevel(volume);
    		}
            
            // prefetch if available
            try {
            	players[idx].prefetch();
            } catch (Exception x) {}
            
            // set current name
            soundNames[idx] = soundName;
            
		} catch(Exception x) {
			// The slot is closed and emptied so indexOfSound will not find a half-loaded player.
			try { players[idx].close(); } catch (Exception y){}
			players[idx] = null;
			soundNames[idx] = null;
		}
	}
	
	//=====================================================================
	public static void stopAll()  {
		if (players == null) return;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				try {
					players[i].stop();
				} catch (Exception x) {}
		}
	}
	
	//=====================================================================
	public static void playSound(String soundName, boolean loop) {
		if (AdSettings.isPaused()) return;
		if (!AdSettings.isSoundOn()) return;
		
		SoundPlayer.stopAll();
		
		// get actual sound name
		String soundPath = AdSettings.getString(soundName);
		if (soundPath == null) return;
		
		// isNew ends true only for an already loaded sound that differs from the last one played,
		// which is rewound; a freshly loaded sound or a replay of the last one starts without
		// setMediaTime.
		boolean isNew = true;
		int idx = indexOfSound(soundName);
		if (idx == -1) {
			isNew = false;
			loadSound(soundName);
		}
		
		if (isNew) isNew = soundName.compareTo(lastSound) != 0;
		idx = indexOfSound(soundName);
		if (idx >= 0)
			try {
				// Pause and sound settings are checked again after the possible load.
				if (AdSettings.isPaused()) return;
				if (!AdSettings.isSoundOn()) return;
				System.out.println("PLAYING SOUND: " + idx);
				// A loop count of -1 repeats without end; 1 plays once.
				if (loop)
					players[idx].setLoopCount(-1);
				else
					players[idx].setLoopCount(1);

			try {
				if (isNew) players[idx].setMediaTime(0L);
			} catch (Exception ex) {}
				players[idx].start();
				lastSound = soundName;
				
			} catch (Exception x) {
			}
	}
	
	//---------------------------------------------------------------------
	private static int indexOfSound(String name) {
		// Linear search over name slots, skipping empty ones; -1 means not loaded.
		if (name == null) return -1;
		for (int i = 0; i < soundNames.length; i++) {
			if (soundNames[i] != null) {
				if (soundNames[i].compareTo(name) == 0)
					return i;
			}
		}
		return -1;
	}
	//=====================================================================
	
}
