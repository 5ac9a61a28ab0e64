package music;

import java.util.Iterator;
import java.util.LinkedList;

import net.UserSession;

// Tracks which sessions are active. Index updates are only performed
// while at least one session is active; inactive sessions are dropped.

public class IndexUpdatePolicyManager {
    /**
     * Sessions are checked and pruned lazily, only when doIndexUpdate runs.
     */
    public LinkedList<UserSession> sessions;

    public IndexUpdatePolicyManager() {
        sessions = new LinkedList<>();
    }

    /**
     * Returns true when any session is active, removing inactive ones as it goes; with an empty
     * list it returns false.
     */
    public synchronized boolean doIndexUpdate() {
        Iterator<UserSession> i = sessions.iterator();
        boolean updating = false;

        while (i.hasNext()) {
            UserSession us = i.next();
            if (us.isActive()) {
                updating = true;
            } else {
                i.remove();
            }
        }

        return updating;
    }

    public synchronized void addSession(UserSession us) {
        sessions.add(us);
    }
}
