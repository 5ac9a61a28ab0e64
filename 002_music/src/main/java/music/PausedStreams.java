/*
 * Keeps music streams per remote address and stream id so that pause requests can find them again.
 * register adds or replaces an entry, retrieve returns null when either key is unknown, and
 * removeClosed prunes canceled streams.
 */
package music;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;

import music.format.MusicStream;

public class PausedStreams {
    private HashMap<SocketAddress, HashMap<Integer, MusicStream>> streams;

    public PausedStreams() {
        streams = new HashMap<>();
    }

    public void removeClosed() {
        Iterator<HashMap<Integer, MusicStream>> i = streams.values().iterator();
        Iterator<MusicStream> j;

        while (i.hasNext()) {
            HashMap<Integer, MusicStream> streamsBySid = i.next();
            j = streamsBySid.values().iterator();
            int activeCount = 0;
            while (j.hasNext()) {
                if (j.next().isCanceled()) {
                    j.remove();
                } else {
                    activeCount++;
                }
            }
            // Example: if an address holds ids 1 (canceled) and 2, only 2 remains; if both are
            // canceled, the address entry is dropped too.
            if (activeCount == 0) {
                i.remove();
            }
        }
    }

    public void register(SocketAddress address, int sid, MusicStream ms) {
        HashMap<Integer, MusicStream> streamsBySid = streams.get(address);
        if (streamsBySid == null) {
            streamsBySid = new HashMap<Integer, MusicStream>();
            streams.put(address, streamsBySid);
        }
        // A repeated id for the same address replaces the earlier stream.
        streamsBySid.put(sid, ms);
    }

    public MusicStream retrieve(SocketAddress address, int sid) {
        HashMap<Integer, MusicStream> streamsBySid = streams.get(address);
        if (streamsBySid == null) {
            return null;
        } else {
            return streamsBySid.get(sid);
        }
    }

}
