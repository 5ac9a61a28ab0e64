/*
 * Satisfies the error-report and protocol-subsystem contracts with inert bodies: it reports null
 * errors, accepts no message type, processes nothing, never quits, and its initialize, stop and
 * connection notice do nothing.
 */
package file;

import main.FatalStartupException;

import net.CancellationToken;
import net.ProtocolSubsystem;
import net.UserSession;
import net.ixvatra.ReceivedMessage;

import ui.ErrorMessage;
import ui.ErrorReport;

public class FileManager implements ErrorReport, ProtocolSubsystem {
    public ErrorMessage[] getErrors() {
        return null;
    }

    public void initialize() throws FatalStartupException {
    }

    public void stop() {
    }

    public CancellationToken processMessage(ReceivedMessage msg, UserSession originator) {
        return null;
    }

    public boolean acceptMessage(ReceivedMessage m) {
        return false;
    }

    public boolean isQuitting() {
        return false;
    }

    public void notifyConnection(UserSession us) {
    }

}
