package cfg;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import main.Main;

/**
 * Option values are read once into in-memory maps; getters never hit the Preferences node, so
 * writes made elsewhere to the node are not seen until a new instance is built.
 */
public class ConfigManager {
    private Preferences opt;
    private HashMap<String, Integer> num;
    private HashMap<String, String> str;
    private ResourceBundle setup;

    public ConfigManager() {
        // The node is keyed on this class's package, so every ConfigManager shares the same stored
        // options.
        opt = Preferences.userNodeForPackage(this.getClass());
        num = new HashMap<>();
        str = new HashMap<>();

        loadOptions();
        // The bundle is loaded after options; a missing "setup" bundle throws here and no instance
        // is returned.
        setup = ResourceBundle.getBundle("setup");
    }

    protected void loadOptions() {
        loadint("InitialSetup", 0); // if this is 0, initial setup is run on startup
        load("UIType", "DirectGUI");
        loadint("QuietStart", 0); // if this is 1, defer UI display until setup dialog is necessary

        loadint("ConnectionListUpdate", 5000); // update list every ConnectionListUpdate milliseconds

        // semicolon separated list of drive/directories:
        load("MusicPath", "");
        load("DBPath", "");
        loadint("FsPollInterval", 30 * 60 * 1000); // Run filesystem scan every X milliseconds
        loadint("CustomAddressMode", 0); // If this is 0, use address obtained from external DNS-like
                                         // service, or set manually. Otherwise use auto.
        loadint("ServerPort", 9888); // Main TCP/UDP port that we use to communicate. There are auxiliary
                                     // ports for things like address reply, etc.
        loadint("ServerPortMaxOffset", 10); // If this is 0, be detectable only on ServerPort, otherwise,
                                     // try ServerPort to ServerPort + ServerPortMaxOffset.
        loadint("AuthenticationTimeout", 15000); // time permitted for a connection to authenticate

        // how often to reregister with address server, in seconds:
        loadint("ReRegistrationDelaySec", 60*60*24*15);

        load("Username", "");
        load("Password", "");
        load("ServerName", "MP3 Server");
        load("AddressServerBaseURL", "http://address.example/server.php");
        load("TestingServerBaseURL", "http://testing.example:9176/testing.php");
    }

    /**
     * Unknown names are reported and yield 0, which callers cannot tell apart from a stored 0.
     */
    public int getint(String name) {
        Integer x = num.get(name);
        if (x != null) {
            return x.intValue();
        } else {
            Main.inform("Invalid integer option: " + name);
            return 0;
        }
    }

    /**
     * Unknown names are reported and yield "", the same value an unset path or credential has.
     */
    public String getstr(String name) {
        String x = str.get(name);
        if (x != null) {
            return x;
        } else {
            Main.inform("Invalid string option: " + name);
            return "";
        }
    }

    private void load(String name, String def) {
        str.put(name, opt.get(name, def));
    }

    private void loadint(String name, int def) {
        num.put(name, opt.getInt(name, def));
    }

    /**
     * Updates both the cache and the persistent node, so the value survives restarts.
     */
    public void setstr(String name, String value) {
        str.put(name, value);
        opt.put(name, value);
    }

    public void setint(String name, int value) {
        num.put(name, value);
        opt.putInt(name, value);
    }

    /**
     * Changes only the cache; the stored preference keeps its old value.
     */
    public void settempint(String name, int value) {
        num.put(name, value);
    }

    /**
     * Cache-only, like settempint, but for strings.
     */
    public void dbgsetstr(String name, String value) {
        str.put(name, value);
    }

    public void dbgsetint(String name, int value) {
        num.put(name, value);
    }

    public String getSetupString(String name) {
        return setup.getString(name);
    }
}
