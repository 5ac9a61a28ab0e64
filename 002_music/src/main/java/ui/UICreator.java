package ui;

import cfg.ConfigManager;

import java.util.ResourceBundle;

import music.MusicManager;

import net.NetServer;

import ui.gui.GUI;

/**
 * Creates the UI of the type given by the "UIType" configuration option at startup
 *
 */
public class UICreator {
	/**
	 * Returns null for any UIType other than "DirectGUI", so callers must check the result; a
	 * missing option makes the equals call fail.
	 */
	public static UI createUI(ConfigManager cfg, ResourceBundle messages, NetServer ns, MusicManager mm) {
		if(cfg.getstr("UIType").equals("DirectGUI")) {
			return new GUI(cfg, messages, ns, mm);
		} else {
			return null;
		}
	}
}
