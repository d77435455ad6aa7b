import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

/**
 * SoundPlayer is used to play simple sounds. It also implements the
 * SoundListener interface to update the player state.
 */
public class SoundPlayer
    implements SoundListener {

  // Player state: playing or stopped
  private volatile int state = Sound.SOUND_STOPPED;
  // Sound object used for playback
  private Sound player = null;
  /**
   * 0 means nothing is playing, so a sound of any listed priority can start.
   */
  private volatile int currentPriority = 0;
  static int soundCount = 4;

  static byte[][] soundData = new byte[soundCount] [];

  /**
   * Byte lengths of the chunks in Ott.dat, read one after another in ID order; they must match the
   * file.
   */
  int soundSizes[] = {
      6176, 14872, 245, 49
  };

  /**
   * Higher number wins; a sound of equal priority does not interrupt.
   */
  byte soundPriorities[] = {
      4, 2, 1, 1
  };

  /**
   * Called when the state of the Sound object is changed. When the sound
   * stops, sets state to stopped and clears the current priority so that new
   * sounds may be played.
   * 
   * @param sound is the Sound object whose state changed
   * @param eventType is the event that occured
   */
  public void soundStateChanged(Sound sound, int eventType) {
    // Update SoundPlayer state
    if (sound == player && eventType == Sound.SOUND_STOPPED) {
      setState(Sound.SOUND_STOPPED);
      currentPriority = 0;
    }
  }

  /**
   * Set state of the player.
   * 
   * @param state is the new state of the SoundPlayer
   */
  synchronized private void setState(int state) {
    this.state = state;
  }

  // stop playing sound
  public void stop() {
    player.stop();
    // Clearing the priority lets the next play() start any sound.
    currentPriority = 0;
  }

  /**
   * Plays a simple sound if sound is enabled and its priority is higher than
   * that of the sound currently playing. This method returns immediately
   * after starting to play a sound; errors are ignored.
   * 
   * @param soundId identifies the sound to be played
   */
  public void play(int soundId) {

    // soundFlags[0] turns all sound on or off.
    if (!GameCanvas.soundFlags[0]) {
      return;
    }

    // Only a sound of higher priority interrupts the current one

    if (soundPriorities[soundId] > currentPriority) {

      try {
        // Set up player data based on the soundId
        if (state == Sound.SOUND_PLAYING) {
          player.stop();
        }
        // IDs 0 and 1 are WAV data; the others are tone data.
        if (soundId < 2) {
          player.init(soundData[soundId], Sound.FORMAT_WAV);
        }
        else {
          player.init(soundData[soundId], Sound.FORMAT_TONE);
        }
        player.play(1);
        setState(Sound.SOUND_PLAYING);
        currentPriority = soundPriorities[soundId];
      }
      catch (Exception e) {
      }
    }
  }

  void vibrate(int frequency, long duration) {}

  public void loadSounds() {
    try {
      DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("Ott.dat"));

      for (int i = 0; i < soundCount; i++) {
        soundData[i] = new byte[soundSizes[i]];
        is.readFully(soundData[i]);
      }
      is.close();
      System.gc();

    }
    catch (Exception e) {
      System.out.println(e);
    }

  }

  public SoundPlayer() {
    loadSounds();
    // Needs loadSounds to have filled soundData[0].
    player = new Sound(soundData[0], Sound.FORMAT_WAV);
    player.setSoundListener(this);
    currentPriority = 0;
  }
}
