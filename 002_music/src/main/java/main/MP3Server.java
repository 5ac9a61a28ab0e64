/*
 * Wires the server together and runs its startup sequence. The constructor makes the MusicManager
 * the only protocol subsystem, hands it to the NetServer, loads the "server" message bundle and
 * creates the UI. runServer then initializes the UI, runs first-time setup when InitialSetup is 0,
 * initializes music and starts the network. On success it enters the main UI and registers a
 * shutdown hook.
 */
package main;

import cfg.ConfigManager;

import java.util.Locale;
import java.util.ResourceBundle;

import music.MusicManager;

import net.NetServer;
import net.ProtocolSubsystem;

import ui.SetupCanceledException;
import ui.UI;
import ui.UICreator;

public class MP3Server extends Server {
    private UI ui;
    private MusicManager mi;
    private NetServer ns;
    private ResourceBundle messages;
    private ConfigManager cfg;
    /**
     * Read only in the constructor to pick the message locale, so changing them afterwards does
     * not change the loaded messages.
     */
    public String language = "no";
    public String country = "NO";

    private ProtocolSubsystem[] subsys;

    public MP3Server(ConfigManager cfg) {
        mi = new MusicManager(cfg);
        subsys = new ProtocolSubsystem[] { mi };

        ns = new NetServer(cfg, subsys);
        Locale l = new Locale(language, country);
        messages = ResourceBundle.getBundle("server", l);
        ui = UICreator.createUI(cfg, messages, ns, mi);
        this.cfg = cfg;
    }

    public void runServer() {
        try {
            ui.initialize();

            // initial setup
            if (cfg.getint("InitialSetup") == 0) {
                try {
                    ui.doInitialSetup();
                } catch (SetupCanceledException e) {
                    // A canceled setup returns before any stage starts, without setting CANCELED
                    // status and without registering a shutdown hook.
                    return;
                }
            }

            // start
            ui.status(UI.MUSIC);

            mi.initialize();
            // The network stage is the last one shown; nothing reports between the music and the
            // network stages.
            ui.status(UI.NETWORK); // Adjust this when more startup stuff is added.
            ns.start();
        } catch (FatalStartupException e) {
            // This is the place to put any error dialogs for expected exceptions.
            ui.basicMessage(messages.getString("startupfail"), e.toString());
            e.printStackTrace();
            ui.status(UI.CANCELED);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            ui.basicMessage(messages.getString("startupfail"),
                    messages.getString("startupfail2") + ": " + e);
            ui.status(UI.CANCELED);
            return;
        } catch (UnsatisfiedLinkError e) {
            ui.basicMessage(messages.getString("startupfail"),
                    messages.getString("startupfaillib") + "\n" + e.getMessage());
            ui.status(UI.CANCELED);
            return;
        }
        ui.beginMain();

        ShutdownHook shutdown = new ShutdownHook(ns, subsys, ui);
        Runtime.getRuntime().addShutdownHook(shutdown);
    }
}
