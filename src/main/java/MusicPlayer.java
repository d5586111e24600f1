/*
 * Holds ten MIDI players loaded from the pack file when the class initializes, and starts or stops
 * one of them at a time. Both enabling flags start false, so nothing plays until other code sets
 * them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
  public static final MusicPlayer instance;
  public static Player[] players;
  public static Player currentPlayer;
  public static boolean sfxEnabled;
  public static boolean loopEnabled;
  public static boolean paused;

  public MusicPlayer() {
    loadTracks();
  }

  public static void loadTracks() {
    try {
      MainMidlet.openResource("/resource1.pak");
      players = new Player[10];
      for (int i = 0; i < players.length; i++) {
        players[i] = Manager.createPlayer(new ByteArrayInputStream(MainMidlet.readResource(new StringBuffer().append(i).append(".mid").toString())), "audio/midi");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void playTrack(int i, int i2) {
    try {
      // A second argument of 0 loops without end (-1); any other value plays the track once.
      int i3 = i2 == 0 ? -1 : 1;
      // Track 0 plays only when loopEnabled is set and positive tracks only when sfxEnabled is
      // set, while negative or out-of-range numbers are ignored; any failure is swallowed.
      if (i != 0 || loopEnabled) {
        if (i <= 0 || sfxEnabled) {
          if (i < 0 || i >= players.length) {
            return;
          }
          // The previous player is stopped and released before the new one starts.
          if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer.deallocate();
          }
          currentPlayer = players[i];
          currentPlayer.realize();
          currentPlayer.prefetch();
          currentPlayer.setLoopCount(i3);
          currentPlayer.start();
        }
      }
    } catch (Throwable th) {
    }
  }

  public static void stopPlayback() {
    try {
      if (currentPlayer != null) {
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer = null;
      }
    } catch (Throwable th) {
    }
  }

  public static void release() {
  }

  static {
    instance = new MusicPlayer();
    sfxEnabled = false;
    loopEnabled = false;
    paused = false;
  }
}
