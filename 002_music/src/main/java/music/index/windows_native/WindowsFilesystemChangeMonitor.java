/*
 * Watches a directory through a native library. The constructor loads the library on first use and
 * initialises native watching of the path. Each notifyOnChange call starts a thread that blocks in
 * the native wait, then calls the listener once unless stop ran first.
 */
package music.index.windows_native;

import music.fscm.FSChangeListener;
import music.fscm.FilesystemChangeMonitor;

public class WindowsFilesystemChangeMonitor implements FilesystemChangeMonitor, Runnable
{
	private static volatile boolean libraryLoaded = false;

	private volatile boolean isStopped = false;
	private volatile boolean isactive;

	private boolean isSupported = false;
	private String path;
	private FSChangeListener fscl;

	public WindowsFilesystemChangeMonitor(String path)
	{
		if (libraryLoaded == false)
		{
			libraryLoaded = true;
			System.loadLibrary("windowsfscm");
		}

		isSupported = nativeInit(path);
		this.path = path;
		isactive = false;
	}

	public void stop()
	{
		if (isStopped == false)
		{
			// Set before nativeStop so that a run thread woken by the stop sees it and skips the
			// listener.
			isStopped = true;
			nativeStop();
		}
	}

	public boolean isSupported()
	{
		return isSupported;
	}

	private native boolean nativeInit(String path);
	private native void nativeWaitForChange();
	private native void nativeStop();

	public String getPath()
	{
		return path;
	}

	public void notifyOnChange(FSChangeListener fscl)
	{
		this.fscl = fscl;
		new Thread(this, "WindowsFSCM Filesystem Monitor").start();
	}

	@Override public void run()
	{
		isactive = true;
		nativeWaitForChange();
		isactive = false;

		if (!isStopped)
			fscl.fsChangeDetected(this);
	}

	public boolean isActive()
	{
		return isactive;
	}
}
