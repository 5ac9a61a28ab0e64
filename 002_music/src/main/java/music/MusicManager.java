/*
 * Serves the music side of the protocol: search, category listing, stream and metadata requests,
 * and pause/resume. initialize must run first, since it builds the index-update policy, the
 * MusicDB and the IndexSearcher that message handling and notifyConnection use. processMessage
 * dispatches on the message type, and acceptMessage admits the same five types. Started streams
 * are recorded in PausedStreams by remote address and stream id so that a later pause message can
 * find them. Once stop sets the shutdown flag, further messages are ignored.
 */
package music;

import cfg.ConfigManager;

import java.sql.Connection;
import java.util.HashMap;

import main.FatalStartupException;

import music.format.MusicFile;
import music.format.MusicStream;
import music.index.CategoryListingStream;
import music.index.DatabaseException;
import music.index.IndexSearchStream;
import music.index.IndexSearcher;
import music.index.MusicDB;
import music.message.AdvancedSearchRequestMessage;
import music.message.ListRequestMessage;
import music.message.MusicFileInfoMessage;
import music.message.MusicStreamRequestMessage;
import music.message.NullCategoryListingMessage;
import music.message.PauseMessage;
import music.message.PauseOKMessage;
import music.message.SimpleSearchRequestMessage;

import net.CancellationToken;
import net.ProtocolSubsystem;
import net.UserSession;
import net.bandwidth.Scheduler;
import net.ixvatra.Message;
import net.ixvatra.ReceivedMessage;

import ui.GenericErrorReporter;

public class MusicManager extends GenericErrorReporter implements ProtocolSubsystem {
    private MusicDB db;

    private ConfigManager cfg;
    /**
     * Volatile so a stop on one thread is seen by processMessage and isQuitting on other threads.
     */
    private volatile boolean shutdown;
    private IndexUpdatePolicyManager iu;
    private IndexSearcher is;

    private PausedStreams streams;

    public MusicManager(ConfigManager cfg) {
        this.cfg = cfg;
        shutdown = false;
        streams = new PausedStreams();
    }

    public void initialize() throws FatalStartupException {
        String[] musicPath = decodePath(cfg.getstr("MusicPath"));
        String dbPath = cfg.getstr("DBPath");

        // An empty MusicPath only yields an empty directory list, but an empty DBPath aborts
        // startup.
        if (dbPath.equals("")) {
            throw new FatalStartupException("Music DB path is not configured");
        }

        iu = new IndexUpdatePolicyManager();

        db = new MusicDB(this, dbPath, musicPath, iu);
        db.open();
        is = new IndexSearcher(db);
    }

    // Paths are separated by ';'

    private String[] decodePath(String path) {
        // Special-cased because "".split(";") returns one empty string; otherwise "a;b" gives
        // ["a","b"], and split drops trailing empty parts, so "a;" gives ["a"].
        if (path.equals("")) {
            return new String[0];
        } else {
            return path.split(";");
        }
    }

    public void stop() {
        internalShutdown();
    }

    private void internalShutdown() {
        // The flag makes a second stop call do nothing; the null check covers stop before
        // initialize has created the database.
        if (!shutdown) {
            shutdown = true;
            if (db != null) {
                db.close();
            }
        }
    }

    public CancellationToken processMessage(ReceivedMessage msg, UserSession src) {
        if (shutdown) {
            return null;
        }

        // Each cast below relies on the message class matching its type code; search, listing and
        // stream requests return the handler's CancellationToken, while pause and unrecognised
        // types return null.
        switch (msg.getType()) {
            case Message.SEARCHMP3: // simple search request
                SimpleSearchRequestMessage sim = (SimpleSearchRequestMessage) msg;
                return is.searchSimple(sim.getRequest(), sim.getSid(), src.getScheduler());
                
            case Message.SEARCHMP3A: // advanced search request
                AdvancedSearchRequestMessage m = (AdvancedSearchRequestMessage) msg;
                HashMap<String, String> q = m.getQuery();
                return is.searchAdvanced(q.get("track"), q.get("artist"), q.get("album"),
                        m.getSid(), src.getScheduler());
                
            case Message.MLISTREQ: // category listing request
                return getCategoryListing((ListRequestMessage)msg, src);
                
            case Message.RQMSTRM: // music stream request
                return getStreamOrInfo((MusicStreamRequestMessage)msg, src);
                
            case Message.MPAUSE: // pause
                pauseStream(((PauseMessage) msg).getSID(), ((PauseMessage) msg).getPause(), src);
                return null;
        }
        return null;
    }


    private void pauseStream(int sid, boolean pause, UserSession us) {
        // Pruning canceled streams first means a pause aimed at a canceled stream finds nothing.
        streams.removeClosed();
        MusicStream ms = streams.retrieve(us.getRemoteSocketAddress(), sid);

        // Trace: resuming a paused stream queues PauseOKMessage, clears the pause, then re-adds it
        // to the scheduler at its minimum bitrate; pausing sets the flag and then queues the
        // reply. The stream is re-added only when it was paused before, so resuming a running
        // stream does not add it twice.
        if (ms != null) {
            if (!pause) {
                us.getScheduler().sendSingleMessage(new PauseOKMessage());
            }
            boolean p = ms.getPause();
            ms.setPause(pause);
            if (!pause && p) {
                us.getScheduler().addRtStream(ms, ms.getMinBitrateKbps());
            }
            if (pause) {
                us.getScheduler().sendSingleMessage(new PauseOKMessage());
            }
        } else {
            // An unknown or closed stream still gets a PauseOKMessage reply.
            us.getScheduler().sendSingleMessage(new PauseOKMessage());
        }
    }

    private CancellationToken getCategoryListing(ListRequestMessage lrm, UserSession src) {
        HashMap<String, String> query = lrm.getQuery();
        Connection c = db.getActiveConnection();

        Scheduler sched = src.getScheduler();
        CategoryListingStream cls;

        // This default is overwritten by both accepted branches; any category other than "artist"
        // or "album" gets a NullCategoryListingMessage and no stream.
        int cat = CategoryListingStream.CATEGORY_ARTIST;
        String t = lrm.getCategory();
        if (t.equals("artist")) {
            cat = CategoryListingStream.CATEGORY_ARTIST;
        } else if (t.equals("album")) {
            cat = CategoryListingStream.CATEGORY_ALBUM;
        } else {
            sched.sendSingleMessage(new NullCategoryListingMessage(lrm.getSid()));
            return null;
        }

        cls = new CategoryListingStream(lrm.getSid(), query.get("artist"), query.get("album"), cat,
                c);
        src.getScheduler().addStream(cls);
        return cls;
    }


    private CancellationToken getStreamOrInfo(MusicStreamRequestMessage msr, UserSession src) { 
        MusicStream ms = null;

        MusicFile mf = db.getMusicFileById(msr.getRequestedUid());

        streams.removeClosed(); // remove canceled ones

        // The stream and metadata flags are independent: either, both or neither may be set, and
        // the method returns null when no stream was started.
        if (msr.getStreamFlag() == true) { // if this was requested
            ms = new MusicStream(mf, msr.getSid(), msr.getStartPosition());
            src.getScheduler().addRtStream(ms, ms.getMinBitrateKbps());
            streams.register(src.getRemoteSocketAddress(), msr.getSid(), ms);
        }

        if (msr.getMetaFlag() == true) {
            MusicFileInfoMessage mfim = new MusicFileInfoMessage(mf, msr.getRequestedUid());
            src.getScheduler().sendSingleMessage(mfim);
        }
        return ms;
    }

    public boolean acceptMessage(ReceivedMessage m) {
        if (m.getType() == Message.SEARCHMP3) {
            return true;
        }
        if (m.getType() == Message.RQMSTRM) {
            return true;
        }
        if (m.getType() == Message.SEARCHMP3A) {
            return true;
        }
        if (m.getType() == Message.MLISTREQ) {
            return true;
        }
        if (m.getType() == Message.MPAUSE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isQuitting() {
        return shutdown;
    }

    public void notifyConnection(UserSession us) {
        // Registers the session with the index-update policy, then asks for an index update only
        // when the database reports it is out of date.
        iu.addSession(us);
        if (db.isUpToDate() == false) {
            db.requestIndexUpdate();
        }
    }

    public int getFsPollInterval() {
        return cfg.getint("FsPollInterval");
    }

    public IndexSearchStream searchSimple(String q) {
        return new IndexSearchStream(db.getActiveConnection(), q, 0);
    }

    public void rebuildDatabase() throws DatabaseException {
        db.rebuildDatabase();
    }

    public void requestUpdate() {
        db.requestIndexUpdate();
    }

    public MusicDB getDatabase() {
        return db;
    }
}
