package ui.gui.options;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.swing.SwingUtilities;

import net.Util;

/**
 * Runs the outbound test then the inbound test once; each result goes to the listener on the EDT,
 * and a null error key means the test passed.
 */
public class NetworkTestingThread extends Thread {
	private NetworkTestListener listener;
	private volatile boolean isCanceled;
	private final String testingUrl;
	private final int port;
	private String detailLastIError;
	private String detailLastOError;
	
	//in case canceled (mostly checked before operations, those cleanups might not happen)
	private ServerSocket inboundSocket = null;
	private Socket cli = null;
	
	public NetworkTestingThread(NetworkTestListener listener, String testingUrl, int port) {
		super("Network tests");
		this.listener = listener;
		this.port = port;
		this.testingUrl = testingUrl;

		isCanceled = false;
	}

	/**
	 * Starts the thread, so like any Thread it may be called only once per instance.
	 */
	public void runTests() {
		start();
	}

	/**
	 * Instantly interupting currently running test.
	 * Canceled even checked at several places but mostly before the operations, so stray tests might appear for a while afterwards.
	 */
	public void cancelTests() {
        // Closing the sockets unblocks a pending accept or read in the worker thread so
        // cancellation takes effect quickly.
        isCanceled=true;
        if(inboundSocket!=null) try { inboundSocket.close(); } catch(IOException e) {}
        if(cli!=null) try { cli.close(); } catch(IOException e) {}
    }

	@Override
	public void run() {
		String pass;
		//Run OUTBOUND test
		pass = "Test failed to execute";
		if(!isCanceled) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						listener.outboundBegin();
					}
				});
			} catch(InterruptedException e) {
			} catch(InvocationTargetException e) {}
			// invokeAndWait makes sure the begin callback has run on the EDT before the test
			// starts.
			pass = runOutboundTest();
		}
		if(!isCanceled) {
			//Note: the variable is cached prior to run() to enable concurrency
			final String pas1 = pass;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						listener.outboundComplete(pas1==null, pas1);
					}
				});
			} catch(InterruptedException e) {
			} catch(InvocationTargetException e) {}
		}
		
		//Run INBOUND test
		pass = "Test failed to execute";
		if(!isCanceled) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						listener.inboundBegin();
					}
				});
			} catch(InterruptedException e) {
			} catch(InvocationTargetException e) {}
			pass = runInboundTest();
		}
		if(!isCanceled) {
			//Note: the variable is cached prior to run() to enable concurrency
			final String pas2 = pass;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						listener.inboundComplete(pas2==null, pas2);
					}
				});
			} catch(InterruptedException e) {
			} catch(InvocationTargetException e) {}
		}
	}
	
	/**
	 * Returns a valid error key or null if test was successful.
	 */
	private synchronized String runOutboundTest() {
		detailLastOError = null;
		String url = testingUrl;
		url += "?test=ping";
		HttpURLConnection conn = null;
		try {
			URL locator = new URL(url);
			conn = (HttpURLConnection)locator.openConnection();
			// A testing server that doesn't answer fails the test, as the inbound accept does.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			
			// Reply length is capped at 256; an unknown length (-1) means exactly 4 bytes are
			// expected. A declared length of 10 reads 10 bytes, then fails the check.
			int len = Math.min(conn.getContentLength(), 256);
			if(len<0)
				len=4;
			byte[] buffer = new byte[len];
			for(int read=0, received; read<len; read+=received) {
				received = in.read(buffer, read, len-read);
				if(received==-1)
					return "nts_ccu";
			}
			in.close();
			if(len==4) {
				if(Util.equalArrays(buffer, new byte[] {112, 111, 110, 103} ))
					return null;
				return "nts_badreply";
			} else
				return "nts_badreply";
			
		} catch(MalformedURLException e) {} catch(IOException e) {
			detailLastOError = e.toString();
		} finally {
			if(conn!=null)
				conn.disconnect();
		}
		
		return "nts_ioer";
	}

	/**
	 * Returns a valid error key or null if test was successful.
	 */
	private synchronized String runInboundTest() {
		detailLastIError = null;
		String url = testingUrl;
		url += "?test=inbound";
		url += "&port="+port;
		HttpURLConnection conn = null;
		try {
			// The listening socket is opened before the request is sent so the server's connection
			// back finds it ready.
			ServerSocket ss = new ServerSocket(port);
			this.inboundSocket = ss;
			URL locator = new URL(url);
			conn = (HttpURLConnection)locator.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
			InputStream in = conn.getInputStream();

			//wait until server really connects to socket
			ss.setSoTimeout(10000);
			try {
				Socket cli = ss.accept();
				this.cli = cli;
				
				//get the "ok2" signal
				byte[] signal = new byte[4];
				// A single read is used, so a reply arriving in fragments shorter than 4 bytes
				// counts as a bad reply.
				int count = cli.getInputStream().read(signal);
				if(count!=4 || !Util.equalArrays(signal, new byte[] { 111, 107, 50, 107 }))
					return "nts_badreply2";
			} catch(SocketTimeoutException e) {
				return "nts_servtime";
			}

			// Same length rule as the outbound test, except that an unknown length means 2 bytes
			// are expected.
			int len = Math.min(conn.getContentLength(), 256);
			if(len<0)
				len=2;
			byte[] buffer = new byte[len];
			for(int read=0, received; read<len; read+=received) {
				received = in.read(buffer, read, len-read);
				if(received==-1)
					return "nts_ccu";
			}
			in.close();
			if(len==2) {
				if(!Util.equalArrays(buffer, new byte[] { 79, 75 }))
					return "nts_badreply";
			} else
				return "nts_badreply";

		} catch(MalformedURLException e) {
			return "nts_ioer";
		} catch(IOException e) {
			detailLastIError = e.toString();
			return "nts_ioer";
		} finally {
			// Both sockets and the HTTP connection are closed on every exit path; the fields still
			// hold references so cancelTests() can close the sockets too.
			if(conn!=null)
				conn.disconnect();
			if(inboundSocket!=null)
	            try { inboundSocket.close(); } catch(IOException e) {}
	        if(cli!=null)
	            try { cli.close(); } catch(IOException e) {}
		}
		return null;
	}

	public String getDetailLastIError() {
		return detailLastIError;
	}

	public String getDetailLastOError() {
		return detailLastOError;
	}
	
	public boolean isCanceled() { return isCanceled; }
}
