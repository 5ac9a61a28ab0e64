/*
 * Integer and string options stored by key, plus a change notification.
 */
package ui.gui.options;

public interface OptionsManager {
	public int getInt(String key);
	public void setInt(String key, int val);
	public void setStr(String key, String val);
	public String getStr(String key);
	public void notifyChange();
}
