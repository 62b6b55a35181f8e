/*
 * Keeps a fixed table of MIDI Players in slots sized once by setCapacity, with parallel arrays for
 * name, type, loop count and preload flag. register loads name plus ".mid" into the first slot
 * whose player and name are both empty and records its settings there. play stops the slot last
 * started and starts the requested one, and stop halts a slot. Only type 0 is handled by register,
 * play and stop. setCapacity must run before any other method, since they index its arrays.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
  public static boolean enabled = false;

  private static int currentTrack = -1;

  private static int playingTrack = -1;

  private static int capacity = -1;

  private static Object[] players = null;

  private static String[] names = null;

  private static byte[][] data = null;

  private static int[] loopCounts = null;

  private static int[] types = null;

  private static boolean[] preloaded = null;

  public static void enable()
  {
    enabled = true;
  }

  public static void disable()
  {
    enabled = false;
  }

  public static void setCapacity(int capacity)
  {
    // Only the first call allocates; later calls keep the first capacity.
    if (MusicPlayer.capacity == -1) {
      MusicPlayer.capacity = capacity;
      players = new Object[capacity];
      names = new String[capacity];
      loopCounts = new int[capacity];
      types = new int[capacity];
      preloaded = new boolean[capacity];
      data = new byte[capacity][];
    }
  }

  public static int register(String name, int type, int loopCount, boolean preload)
  {
    int slot = -1;

    // Other types get no slot and -1 is returned.
    if (type == 0) {
      slot = load(name);
    }
    if (slot != -1) {
      names[slot] = name;
      types[slot] = type;
      loopCounts[slot] = loopCount;
      preloaded[slot] = preload;
    }

    return slot;
  }

  public static int load(String name)
  {
    String resource = name + ".mid";

    int slot = findFreeSlot();

    // When loading fails the slot is still returned with an empty player, and register then stores
    // the name, so findFreeSlot will not hand that slot out again.
    if ((slot != -1) && (players[slot] == null)) {
      try {
        Player player = 
          Manager.createPlayer(
          resource.getClass().getResourceAsStream(resource), 
          "audio/midi");
        // realize and prefetch acquire resources at load time so start has less to do.
        player.realize();
        player.prefetch();
        players[slot] = player;
      }
      catch (IOException e) {
      }
      catch (MediaException e) {
      }
    }
    return slot;
  }

  private static int findFreeSlot()
  {
    for (int index = 0; index < capacity; index++) {
      if (players[index] == null && names[index] == null) {
        return index;
      }
    }
    return -1;
  }

  public static boolean play(int track, int mode)
  {
    currentTrack = track;

    if (types[track] == 0) {
      return playPlayer(track, mode);
    }

    return false;
  }

  public static int getLength(int slot)
  {
    return 0;
  }

  public static int getPosition()
  {
    return 0;
  }

  private static boolean playPlayer(int slot, int mode)
  {
    if (players[slot] == null) {
      load(names[slot]);
    }
    Player player = (Player)players[slot];
    Player playingPlayer = null;

    if (playingTrack != -1) {
      playingPlayer = (Player)players[playingTrack];
    }
    // Nothing starts while enabled is false, even for a loaded slot.
    if ((!enabled) || (player == null)) {
      return false;
    }

    // mode 1 keeps an already running track going
    if ((slot == playingTrack) && (mode == 1) && 
      (player.getState() == Player.STARTED)) {
      return false;
    }
    // stop ignores -1, the value before any track has started.
    stop(playingTrack);
    try
    {
      // The previous player is deallocated to free resources before this one prefetches.
      if (player.getState() == Player.REALIZED)
      {
        if (playingPlayer != null) {
          playingPlayer.deallocate();
        }
        player.prefetch();
      }
      // The stored loop count is applied on every play, so a restart repeats as registered.
      player.setLoopCount(loopCounts[slot]);
      player.start();
      playingTrack = slot;
      return true;
    } catch (MediaException e) {
    }
    return false;
  }

  public static boolean stop(int slot)
  {
    if (slot == -1) {
      return false;
    }
    if (types[slot] == 0) {
      return stopPlayer(slot);
    }
    return false;
  }

  private static boolean stopPlayer(int slot)
  {
    Player player = (Player)players[slot];
    if (player != null) {
      try {
        // True is returned even if the player was not running.
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        return true;
      } catch (MediaException e) {
      }
    }
    return false;
  }
}
