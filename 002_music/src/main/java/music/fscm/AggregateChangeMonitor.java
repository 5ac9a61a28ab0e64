package music.fscm;

import java.util.Iterator;
import java.util.LinkedList;

import music.index.windows_native.WindowsFilesystemChangeMonitor;

/** A FilesystemChangeMonitor which aggregates several FilesystemChangeMonitors
 * and presents them as a whole
 */
public class AggregateChangeMonitor implements FilesystemChangeMonitor {
	
	private LinkedList<FilesystemChangeMonitor> cm = 
		new LinkedList<FilesystemChangeMonitor>();
	private String path = "";
	
	/** Create a new AggregateChangeMonitor based on an array of
	 * filesystem paths
	 * @param pathArray An array of Strings, where each string is the
	 * pathname of a filesystem to monitor for changes
	 * @param pollInterval if a FalseFilesystemChangeMonitor is created for
	 * any of the filesystem paths, the pollInterval for that
	 * FalseFilesystemChangeMonitor; in ms. Ignored for all other cases.
	 */
	public AggregateChangeMonitor(String[] pathArray,int pollInterval) {
		// Each path is followed by ";", so {"a","b"} gives "a;b;" with a trailing separator.
		for (String p: pathArray) {
			path+= p + ";";
		}
		// All paths without native support share one FalseFilesystemChangeMonitor; later ones are
		// appended to its path.
		FalseFilesystemChangeMonitor fal=null;
		for (String fs: pathArray) {
			FilesystemChangeMonitor f = getFSCM(fs);
			if (f!=null)
				cm.add(f);
			else if (fal==null)
				cm.add(fal=new FalseFilesystemChangeMonitor(pollInterval,fs));
			else
				fal.addPath(fs);
		}
	}

	private FilesystemChangeMonitor getFSCM(String path) {
		String os = System.getProperty("os.name");
		// Native monitoring is tried only on Windows and only if the monitor reports support;
		// otherwise null selects the polling fallback.
		if (os.indexOf("Windows")!=-1) {
			WindowsFilesystemChangeMonitor win = new WindowsFilesystemChangeMonitor(path);
			if (win.isSupported()) return win;
		}
		return null;
	}
	
	public String getPath() {
		return path;
	}

	public void notifyOnChange(FSChangeListener fsl) {
		for (FilesystemChangeMonitor f: cm) {
			// Only monitors not already active are re-armed, so calling this again after one fires
			// restarts just that monitor.
			if (!f.isActive())
				f.notifyOnChange(fsl);
		}
	}

	public void stop() {
		for (FilesystemChangeMonitor f: cm) {
			f.stop();
		}
	}

	/**
	 * True only when every child is active; an empty aggregate reports true.
	 */
	public boolean isActive() {
		for (FilesystemChangeMonitor f: cm) {
			if (!f.isActive()) return false;
		}
		return true;
	}

}
