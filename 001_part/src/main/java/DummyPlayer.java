import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

// Enkel erstatning for en Player: leser bare inn stroemmen i takt med
// bitraten uten aa spille noe av den
public class DummyPlayer implements Player, Runnable {

  // Hvor lenge skal vi bruke paa aa lese inn mellom hver gang vi oppdaterer
  // posisjonen
  private static final int READ_INTERVAL = 100; // ms mellom lesing

  private InputStream is;

  private Vector listen;

  // Er det alt aktivt en avspilling? Det kan bare vaere en av gangen
  private static boolean playing = false;

  private volatile int state;
  private final int READ_NUM;
  private volatile boolean end;
  private volatile boolean stop;
  private long mtime; // antall millisekunder vi har tatt for avspillingen

  // tiden vi leste sist
  private long last_read;
  private final int p_nr;
  private static int p_nrer;
  private StringBuffer sb1;

  private byte[] bufs = null;

  // teller for simulerte lesefeil
  private int comp = 0;

  public DummyPlayer(InputStream src, int bitrate) throws IOException {
    is = src;
    listen = new Vector();
    state = UNREALIZED;
    end = false;
    // Bytes read per interval: bits per second divided by 8, times the interval, divided by 1000.
    // At 128000 bit/s and 100 ms this gives 1600 bytes; integer division truncates, so very low
    // bitrates give zero.
    READ_NUM = ((bitrate / 8 * READ_INTERVAL) / 1000);
    // Each instance takes the next number from the shared counter, used only to tell players apart
    // in the log output.
    p_nr = p_nrer++;
    sb1 = new StringBuffer();
  }

  public void close() {
    deallocate();      
    state = CLOSED;
    inform("closed()");
    update(PlayerListener.CLOSED, null);
  }

  public void deallocate() {
    try { stop(); } catch (MediaException e) { /* do nothing */ }
    // Only a player that took the single playback slot (prefetched or started) frees it.
    if (state == PREFETCHED || state == STARTED) playing = false;
    inform("deallocated()");
  }

  public long getMediaTime() {
    // Mediatiden oppgis i mikrosekunder, men vi teller bare i millisekunder
    return mtime*1000;
  }

  public int getState() { return state; }

  public void prefetch() throws MediaException {
    inform("prefetching....");
    if (playing) {
      inform("called prefetch while media resource is in use");
      // Only one player may hold the playback slot at a time; a second prefetch fails until the
      // first is deallocated or reaches end of stream.
      throw new MediaException("");
    }
    if (state == PREFETCHED || state == STARTED) {
      inform("prefetch called when prefetched or started");
      return;
    }
    if (state != REALIZED && state != UNREALIZED) {
      inform("invalid state for prefetch " + state);
      throw new MediaException("");
    }
    // Leser en byte for aa sjekke om stroemmen har data
    try {
      // The probe consumes one byte from the stream; that byte is never played or counted.
      int tst_bte = is.read();
      mtime = 0;
      playing = true;
      // On an empty stream the slot is still taken and the state stays unchanged, so the player is
      // not prefetched.
      if (tst_bte == -1) {
        end = true;
      } else {
        end = false;
        playing = true;
        state = PREFETCHED;
      }
      inform("great success (that is, prefetched)");
    } catch(IOException e) {
      inform("prefetch: exception while reading from stream: " + e.getMessage());
      throw new MediaException("");
    }
  }

  public void realize() throws MediaException {
    // Ingen reell realisering
    if (state == CLOSED) {
      inform("realized a closed player");
      throw new MediaException();
    }
    state = REALIZED;
    inform("realized");
  }
    
  public void start() throws MediaException {
    if (state == STARTED) {
      inform("double start (not an error)");
      return;
    }
    if (state == UNREALIZED || state == REALIZED) {
      prefetch();
      // Media time restarts at zero only when coming from an unprefetched state; resuming from
      // PREFETCHED keeps the earlier position.
      mtime = 0;
    } else if (state == PREFETCHED) {
      stop = false;
    } else {
      inform("invalid state when starting");
      throw new MediaException("invalid state");
    }
    Thread tPlayer = new Thread(this);
    // Set before the thread starts, so a stream that ends at once leaves the thread's state.
    state = STARTED;
    stop = false;
    last_read = System.currentTimeMillis();
    update(PlayerListener.STARTED, new Long(mtime));
    tPlayer.start();
    inform("start request");
  }

  public void stop() throws MediaException {
    // The flag is set before waking the thread, so the thread sees it as soon as its wait returns.
    stop = true;
    // Vekker avspillingstraaden
    synchronized(this) { notifyAll(); }
    if (state == STARTED) {
      update(PlayerListener.STOPPED, new Long(mtime));
      inform("stopped");
      state = PREFETCHED;
    } else {
      inform("stop request while not started (in state " + state);
    }
  }

  public void addPlayerListener(PlayerListener l) {
    listen.addElement(l);
  }

  public void removePlayerListener(PlayerListener l) {
    listen.removeElement(l);
  }

  private void update(String event, Object data) {
    Enumeration e = listen.elements();
    while (e.hasMoreElements()) {
      ((PlayerListener)e.nextElement()).playerUpdate(this, event, data);
    }
  }

  // Ikke implementert
  public long getDuration() {
    inform("partially unimplemented method: getDuration");
    return -1;
  }
  public long setMediaTime(long now) throws MediaException {
    inform("unimplemented method: setMediaTime");
    return 0;
  }
  public TimeBase getTimeBase() {
    inform("unimplemented method: getTimeBase");
    return null;
  }
  public String getContentType() {
    return "application/media-dummy";
  }
  public void setLoopCount(int count) {
    inform("unimplemented method: setLoopCount");
  }
  public void setTimeBase(TimeBase tb) throws MediaException {
    inform("unimplemented method: setTimeBase");
  }
  public Control getControl(String cont) {
    return null;
  }
  public Control[] getControls() {
    return new Control[0];
  }
  private void inform(String msg) {
    System.out.println("DP" + p_nr + "> " + msg);
  }

  public void run() {
    int rtot = 0;
    inform("starting playback");
    if (bufs == null) {
      // The buffer is allocated once and reused on later starts, since its size depends only on
      // the bitrate.
      bufs = new byte[READ_NUM];
    }
    while (!end && !stop) {
      long now = System.currentTimeMillis();
      long read_delt = (now - last_read);
      // If the previous read took longer than one interval, the next read starts without waiting.
      if (read_delt < READ_INTERVAL) {
        // Venter til neste leseintervall (eller til stop() vekker oss)
        synchronized(this) {
          try { wait(READ_INTERVAL - read_delt); }
          catch (InterruptedException e) { }
        }
        last_read = System.currentTimeMillis();
      } else {
        last_read = now;
      }
      // Leser inn det antall bytes som tilsvarer ett intervall
      int r = 0;
      try {
        // A short read is retried until the interval's worth of bytes is filled, the stream ends
        // or stop is requested.
        while (r < READ_NUM && !stop) {
          int rt = is.read(bufs, r, READ_NUM - r);
          if (rt == -1) {
            end = true;
            break;
          } else {
            r += rt;
          }
        }
        // Simulerer tilfeldige lesefeil
        if (isUnlucky()) {
          // An artificial failure goes through the same error path as a real read error.
          throw new IOException("unlucky");
        }
        rtot += r;
        sb1.setLength(0);
        sb1.append("Played: ");
        sb1.append("B, ");
        sb1.append(rtot);
        sb1.append("B , ");
        sb1.append(mtime);
        sb1.append("ms");
      } catch (IOException e) {
        // After an error the player drops back to UNREALIZED and frees the playback slot.
        state = UNREALIZED;
        playing = false;
        try {
          if (!stop) {
            inform("IO error playing: " + e.getMessage());
            update(PlayerListener.ERROR, e.getMessage());
            is.close();
          }
        } catch (IOException ee) { }
        return;
      }
      // Media time advances by a fixed interval per loop, whatever number of bytes was actually
      // read.
      mtime+=READ_INTERVAL;
    }
    playing = false;
    if (end)  {
      update(PlayerListener.END_OF_MEDIA, new Long(mtime));
      inform("end of media");
      state = PREFETCHED;
    } else if (stop) {
      inform("player exited");
      state = PREFETCHED;
    }
  }

  private boolean isUnlucky() {
    comp = (comp + 1) % 10000;
    // The counter cycles through 0 to 9999 and the failure fires only when it matches the clock's
    // milliseconds modulo 10000.
    return System.currentTimeMillis() % 10000 == comp;
  }

}
