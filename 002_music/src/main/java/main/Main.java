/*
 * Entry point: builds the configuration, applies command-line flags, then constructs and runs the
 * server. "-setup" persists InitialSetup as 0 through preferences, while "-q" sets QuietStart only
 * in memory for this run.
 */
package main;

import cfg.ConfigManager;

public class Main {
    public static void main(String[] args) {
        ConfigManager cfg;
        cfg = new ConfigManager();
        for (String arg : args) {
            if (arg.equals("-setup")) {
                // Clear the initial setup property.
                cfg.setint("InitialSetup", 0);
            }
            if (arg.equals("-q")) {
                cfg.settempint("QuietStart", 1);
            }
        }

        MP3Server m = new MP3Server(cfg);
        m.runServer();
    }

    public static void inform(String message) {
        System.out.println(message);
    }
}
