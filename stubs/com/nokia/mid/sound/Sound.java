// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves:
// a sound device that keeps its state and tells its listener when a sound stops. No sound
// comes out; a WAV sound lasts as long as its header says, a tone sequence ends at once.
package com.nokia.mid.sound;

public class Sound {

  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;

  private byte[] data;
  private int type;
  private int state = SOUND_STOPPED;
  private int playCount; // tells a finished play from a newer one
  private SoundListener listener;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public synchronized void play(int loops) {
    state = SOUND_PLAYING;
    final int play = ++playCount;
    final long millis = Math.max(1, loops) * durationMillis();
    Thread end = new Thread() {
      public void run() {
        try {
          Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
        synchronized (Sound.this) {
          if (play != playCount) {
            return;
          }
        }
        stop();
      }
    };
    end.setDaemon(true);
    end.start();
  }

  public void stop() {
    synchronized (this) {
      playCount++;
      if (state == SOUND_STOPPED) {
        return;
      }
      state = SOUND_STOPPED;
    }
    if (listener != null) {
      listener.soundStateChanged(this, SOUND_STOPPED);
    }
  }

  // a WAV file's length in time: its data bytes over the byte rate in its header
  private long durationMillis() {
    if (type != FORMAT_WAV || data == null || data.length < 44) {
      return 0;
    }
    long byteRate = (data[28] & 0xFF) | (data[29] & 0xFF) << 8 | (data[30] & 0xFF) << 16
        | (long) (data[31] & 0xFF) << 24;
    return byteRate == 0 ? 0 : (data.length - 44) * 1000L / byteRate;
  }
}
