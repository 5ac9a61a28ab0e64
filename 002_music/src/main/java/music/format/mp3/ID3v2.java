/*
 * Reads an ID3v2 tag from an MP3 file into a TrackInfoSet. findTag first tries a 10-byte header at
 * offset 0; otherwise it tries the 10 bytes near the end, in front of a 128-byte ID3v1 tag when
 * one is present. It loads the tag body into dat and records where the tag was found.
 * loadID3V2Info then reverses tag-level unsynchronisation, skips any extended header and walks the
 * frames in the version 2 layout or the version 3/4 layout. getAssumedMPDataPos relies on the
 * state findTag leaves behind, so it is only meaningful after loadID3V2Info.
 */
package music.format.mp3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import music.format.TrackInfoSet;

import net.Util;

public class ID3v2{
	private V2Header tag;
	private byte[] dat;
	private boolean headerAtHead;
	
	public TrackInfoSet loadID3V2Info(RandomAccessFile f, int size,boolean v1tagPresent) throws IOException{
		 tag=findTag(f,size,v1tagPresent);
		
		// No tag gives an empty set, but a body of 7 bytes or less falls through to return null,
		// so callers see both.
		if(tag==null) return (new TrackInfoSet());
		
		int datalength=dat.length;
		
		int pos=0;
		if(tag.isUnsynched()){
			datalength=decodeUnsyncData(dat,0,datalength);
		}
		if(datalength>7){
			
			// skipExtHeader reads its size from offset 0 of dat, where the extended header starts.
			if(tag.extHeader()) pos+=skipExtHeader(dat, tag.getMajVer());
			// A 4-byte size whose top byte is 0x80 or more decodes as a negative int and is
			// rejected here.
			if(pos<0) return (new TrackInfoSet());
			
			if(tag.getMajVer()>2)
				return decodeFramesv3v4(dat,pos,datalength,tag);
			else
				return decodeFramesv2(dat,pos,datalength,tag);
		}
		return null;
	}
	
	private TrackInfoSet decodeFramesv2(byte[] dat, int pos, int datalength, V2Header tag) {
		String sID,tco;
		TrackInfoSet tis=new TrackInfoSet();
		int frlen;
		int begin;
		// Version 2 frames are a 3-byte id, a 3-byte big-endian size and then the data; size bytes
		// 00 00 0A put the next frame 16 bytes on. Padding or a size running past the end stops
		// the walk.
		for(int i=pos;(i+7)<datalength;){
			sID=getId(dat,i,3);
			if(sID==null) break;
			frlen=decodeInt(dat,i+3,3);
			begin=(i+6);
			if(frlen>datalength-begin) break;
			if(sID.equals("TT2"))
				tis.title=getField(dat,begin,frlen);
			else if(sID.equals("TP1"))
				tis.artist=getField(dat,begin,frlen);		
			else if(sID.equals("TAL"))
				tis.album=getField(dat,begin,frlen);
			else if(sID.equals("TCO")){	
				tco=getField(dat,begin,frlen);
				
				tis.genre=getGenre(tco);
			
			}else if(sID.equals("TRK"))
				tis.trackno=getInt(dat,begin,frlen);			
			else if(sID.equals("TYE"))
				tis.year=getInt(dat, begin, frlen);	
			else if(sID.equals("TLE"))
				tis.playtime=(getInt(dat, begin, frlen)/1000);			
			i+=(6+frlen);
		}
		return tis;
	}
	
	private TrackInfoSet decodeFramesv3v4(byte[] dat, int pos,int datalength, V2Header tag){
		String sID;
		int frlen,ver=tag.getMajVer();
		int datapos;
		TrackInfoSet tis=new TrackInfoSet();
		int reallen;
		// Version 3/4 frame headers are 10 bytes: a 4-byte id, a 4-byte size (8 bits per byte in
		// v3, 7 bits per byte in v4) and 2 flag bytes.
		for(int i=pos;(i+11)<datalength;){
			sID=getId(dat,i,4);
			if(sID==null) break;
			datapos=i+10;
			if(ver==3){
				frlen=decodeInt(dat,i+4,4);
				reallen=frlen;
				if(frlen<0 || frlen>datalength-datapos) break;
			}else{
				reallen=frlen=decodeIntUnsync(dat,i+4,4);
				if(frlen<0 || frlen>datalength-datapos) break;
				// In v4, bit 0 of the second flag byte marks a 4-byte length prefix to skip, and
				// bit 1 marks frame data to de-unsynchronise in place; reallen keeps the stored
				// size so the next frame offset stays right.
				if((dat[i+9]&1)==1){
					datapos+=4;
					frlen-=4;
					if(frlen<=0) return tis;
				}
				if((dat[i+9]&2)==2)
					frlen=decodeUnsyncData(dat,datapos,frlen);
			}
			if(sID.equals("TIT2"))
				tis.title=getField(dat,datapos,frlen);
			else if(sID.equals("TPE1"))
				tis.artist=getField(dat,datapos,frlen);
			else if(sID.equals("TPE2")){
				// TPE2 fills artist only when no TPE1 came earlier; a later TPE1 still overwrites
				// it.
				if(tis.artist==null)
					tis.artist=getField(dat,datapos,frlen);
			}else if(sID.equals("TALB"))
				tis.album=getField(dat,datapos,frlen);		
			else if(sID.equals("TCON")){
				String tco=getField(dat,datapos,frlen);
				
				tis.genre=getGenre(tco);
			}else if(sID.equals("TRCK"))
				tis.trackno=getInt(dat,datapos,frlen);		
			else if(sID.equals("TDRC"))
				tis.year=getInt(dat, datapos, frlen);		
			else if(sID.equals("TYER"))
				tis.year=getInt(dat, datapos, frlen);
			else if(sID.equals("TLEN"))
				tis.playtime=(getInt(dat, datapos, frlen)/1000);
			
			i+=(10+reallen);
		}
		return tis;
	}

	private String getGenre(String tco) {
		String num=tco;
		
		if(num!=null){
			// "(17)" is stripped to 17 and mapped through the ID3v1 table. Text such as "Rock",
			// "(17)Rock", or index 0 is returned unchanged.
			if(num.startsWith("(") && num.endsWith(")"))
				num=num.substring(1, num.length()-1);
			
			try{
				int gen=Integer.parseInt(num);
				
				if(gen>0 && gen<ID3v1.genres.length){
					return ID3v1.genres[gen];
				}
			}catch(NumberFormatException e){}
		}
		return tco;
	}

	private String getId(byte[] dat, int pos, int len) {
		byte c;
		for(int i=0;i<len;i++){
			c=dat[pos+i];
			// Only digits and capital letters are accepted, so zero padding ends the frame walk.
			if(!((c>=0x30&&c<=0x39)||(c>=0x41&&c<=0x5A)))
				return null;
		}
		try {
			return new String(dat, pos, len, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}	

	private int getInt(byte[] dat, int begin, int frlen) {
		try{
			return extractIntFromString(getField(dat,begin,frlen));
		}catch(NumberFormatException e){
			return -1;
		}
	}

	private String getField(byte[] dat, int pos,int datalen){
		// The first byte selects the encoding: 0 ISO-8859-1, 1 UTF-16 with byte order mark, 2
		// UTF-16BE, 3 UTF-8, and any other value gives null. A length of 1 or less holds no text.
		if(datalen<=1) return "";
	
		byte cp;
		cp=dat[pos];
		
		if(cp==0){
			return getFieldSingle(dat, pos+1, datalen-1, "ISO-8859-1");
		}else if(cp==1){
			return getFieldDouble(dat,pos+1,datalen-1,"UTF-16");
		}else if(cp==2){
			return getFieldDouble(dat, pos+1, datalen-1, "UTF-16BE");
		}else if(cp==3){
			return getFieldSingle(dat, pos+1, datalen-1,"UTF-8");
		}
		return null;
			
	}
	
	/*
	 * single byte character encoding	
	 */
	private String getFieldSingle(byte[] dat, int pos, int len,String cp) {
		int strlen=0;
		while(strlen<len&&dat[(strlen+pos)]!=0) strlen++;
		try {
			return new String(dat, pos, strlen, cp);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/*
	 * double byte character encoding	
	 */
	private String getFieldDouble(byte[] dat, int pos, int len,String cp) {
		int strlen=0;
		while((strlen+1)<len&&(dat[(strlen+pos)]!=0||dat[(strlen+pos+1)]!=0)) strlen+=2;
		try {
			return new String(dat, pos, strlen, cp);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private int skipExtHeader(byte[] tag,int majVer){
		int totalsize=0;
		
		if(majVer==3){
			// In version 3 the size leaves out its own 4 bytes.
			totalsize=decodeInt(tag, 0, 4)+4;
		}
		else if(majVer==4){
			totalsize=decodeIntUnsync(tag, 0, 4);
		}
		return totalsize;
	}
	
	private V2Header findTag(RandomAccessFile f,int size,boolean present) throws IOException{
		byte[] test=new byte[10];
		
		// A file of 10 bytes or less cannot hold a header plus any body.
		if(size<=10)
			return null;
		
		f.seek(0);
		f.readFully(test);
		V2Header main=new V2Header(test,false);
		if(main.isValid()){
			int tagsize=main.getTagSize();
			// The header's tag size excludes the 10 header bytes, so the file must hold both.
			if(size<tagsize+10) return null;
			byte[] tag=new byte[tagsize];
			f.readFully(tag);
			dat=tag;
			headerAtHead=true;
			return main;
		}else{
			int additional=0;	
			if(present){
				if(size<=138) {
					return null;
				}else{
					// The last 128 bytes belong to the ID3v1 tag, so the 10 bytes before them are
					// read: a 5000-byte file seeks to 4862.
					f.seek(size-128-10);
				}
				additional=128;
			}else{
				if(size<=10)
					return null;
				else
					f.seek(size-10);
			}
			
			f.readFully(test);
			main=new V2Header(test,true);
			if(main.isValid()){
					int tagsize=main.getTagSize();
				if(size<tagsize+10+additional) return null;
				byte[] tag=new byte[tagsize];
				// The body lies just before those 10 bytes; with size 5000, tagsize 1000 and an
				// ID3v1 tag, this seeks to 3862.
				f.seek(size-(10+additional+tagsize));
				f.readFully(tag);
				dat=tag;
				headerAtHead=false;
				return main;
			}		
		}
		return null;
	}

	/*
	 * decodes unsynchronised data in place (0xFF 0x00 becomes 0xFF) and returns the new length
	 */
	private int decodeUnsyncData(byte[] usd,int start, int len){
		// Works in place because write never passes read; FF 00 E0 becomes FF E0 and the returned
		// length shrinks by one.
		int read=start;
		int write=start;
		int end=start+len;
		while(read<end){
			byte c=usd[read++];
			if(c==(-1) && read<end){
				if(usd[read]==0){
					usd[write++]=(byte)0xFF;
					read++;
				}else
					usd[write++]=c;
			}else
				usd[write++]=c;
		}
		return write-start;
	}
	
	static int decodeIntUnsync(byte b[],int start,int len){
		int result=0;
		for(int i=0;i<len;i++){
			// Each byte adds 7 bits: 00 00 02 01 gives 2*128+1 = 257.
			result=(result*128)+Util.unbyte(b[start+i]);
		}
		return result;
	}
	
	static int decodeInt(byte b[],int start,int len){
		int result=0;
		for(int i=0;i<len;i++){
			// Big-endian with 8 bits per byte: 00 00 01 00 gives 256.
			result=(result*256)+Util.unbyte(b[start+i]);
		}
		return result;
	}
	
	private int extractIntFromString(String str) throws NumberFormatException {
		if(str==null) return -1;
		int i;
		for(i=0;i<str.length();i++){
			if(!(str.charAt(i)>='0'&&str.charAt(i)<='9'))
				break;
		}
		// Only leading digits count: "5/12" gives 5 and "2004-05-01" gives 2004. A value with no
		// leading digit throws, and getInt turns that into -1.
		return Integer.parseInt(str.substring(0, i));
	}
	
	public int getAssumedMPDataPos(){
		// The size is reported only for a tag found at the file start; a tag found at the end, or
		// no tag, gives 0.
		if(headerAtHead&&tag!=null&&tag.isValid()){
			return tag.getRealTagSize();
		}else
			return 0;
	}
}
