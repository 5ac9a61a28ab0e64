/*
 * Turns a music file into a series of stream messages, each carrying up to 5113 bytes of the file
 * and tagged with the stream id. The constructor opens the file and skips startpos bytes. After
 * that, each getNextMessage call reads the next chunk. When the data runs out, it sends one empty
 * message and cancels itself, and every later call returns null. endOfStream is the one flag
 * behind cancellation, isCanceled and done. While pause is set, getNextMessage returns null
 * without reading.
 */
package music.format;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import music.message.MusicFileStreamMessage;

import net.CancellationToken;
import net.bandwidth.StreamDataProvider;
import net.ixvatra.SendableMessage;

public class MusicStream implements StreamDataProvider,CancellationToken{
	private BufferedInputStream input;
	private boolean endOfStream;
	private boolean pause=false;
	private int sid;
	private int minRate;
	
	/**
	 * A null file, or one whose stream cannot be opened, leaves the stream finished before the
	 * first message.
	 */
	public MusicStream(MusicFile streamed,int sid,int startpos){
		if(streamed!=null){
			endOfStream=false;
			this.sid=sid;
			try {
				input=new BufferedInputStream(streamed.getInputStream());
			} catch (FileNotFoundException e) {
				endOfStream=true;
			}
			minRate=streamed.getAverageBitsPerSec();
			
			// skip startpos
			int r=0;
			while(!endOfStream && r<startpos){
				int skipped;
				try {
					// skip may consume fewer bytes than asked, so the loop repeats until startpos
					// bytes are gone; an IOException, mapped to -1, ends the stream instead.
					skipped=(int)input.skip(startpos-r);
				} catch (IOException e) {
					skipped=-1;
				}
				if(skipped==-1){
					endOfStream=true;
					break;
				}else
					r+=skipped;
			}
		}else{
			this.sid=sid;
			endOfStream=true;
		}
	}
	
	@Override
	public SendableMessage getNextMessage() {
		SendableMessage nmsg=null;
		if(!endOfStream && !pause){
			int r;
			byte[] read=new byte[5113];
			try {
				r=input.read(read);
			} catch (IOException e) {
				r=-1;
			}
			if(r!=-1 && r!=0){
				// A full buffer is sent as is; a short read is copied into an array of exact size,
				// so a 1000-byte read gives a 1000-byte message.
				if(r==read.length)
					nmsg=new MusicFileStreamMessage(read,sid);	
				else{
					byte[] barr=new byte[r];
					System.arraycopy(read, 0, barr, 0, r);
					nmsg=new MusicFileStreamMessage(barr,sid);
				}
			}else{
				// an empty message marks the end of the stream
				nmsg=new MusicFileStreamMessage(new byte[0],sid);
				cancelStream();
			}
		}
		return nmsg;
	}

	@Override
	public void cancelStream() {
		endOfStream=true;
		try {
			// input is null when the file could not be opened
			if(input!=null)
				input.close();
		} catch (IOException e) {
		}		
	}
	
	public boolean isCanceled(){
		return endOfStream;
	}

	public int getStreamId(){
		return sid;
	}
	
	public int getMinBitrateKbps() {
		// minRate is in bits per second and the division truncates: 128000 gives 128, and a
		// NullMusicFile's -1 gives 0.
		return (minRate/1000);
	}

	public void setPause(boolean pause){
		this.pause=pause;
	}
	
	public boolean getPause() {
		return pause;
	}
	
	public boolean done(){
		return endOfStream;
	}
}
