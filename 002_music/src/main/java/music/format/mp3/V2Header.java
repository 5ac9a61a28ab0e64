/*
 * Parses the 10-byte ID3v2 header or footer at the start of a byte array. It checks the identifier
 * and accepts only major versions 2 to 4, then reads the flags and the tag size. The tag bytes are
 * attached afterwards through setTagData.
 */
package music.format.mp3;

public class V2Header {

	private boolean isValid = false;
	private int majVer, revVer, size;
	private boolean unsync;
	private boolean exthdr; private boolean hasfooter;
	
	private byte[] tagData;
	
	public V2Header(byte[] data, boolean atEnd) {
		if (atEnd) {
			// A footer carries the identifier "3DI" instead of "ID3".
			if (data[0] == (byte)'3' && data[1] == (byte)'D' && data[2] == (byte)'I') isValid = true;
		} else {
			if (data[0] == (byte)'I' && data[1] == (byte)'D' && data[2] == (byte)'3') isValid = true;
		}		
		
		if (isValid) {
			majVer = data[3];
			revVer = data[4];
			
			if (majVer>4 || majVer<2) isValid = false;
			else {
				byte flags = data[5];
				unsync = (flags & 0x80) == 0x80;
				
				
				if (majVer == 2) {
					exthdr = false; hasfooter = false;
				} else {
					exthdr = (flags & 0x40) == 0x40;
					// Only version 4 defines a footer flag.
					hasfooter = majVer == 4 && (flags & 0x10) == 0x10; 
				}
				
				
				
				size = ID3v2.decodeIntUnsync(data, 6, 4);
			}
		}		
	}	
	
	public boolean isValid() {
		return isValid;
	}
	
	public boolean isUnsynched() {
		return unsync;
	}
	
	public boolean extHeader() {
		return exthdr;
	}
	
	public int getTagSize() {
		return size;
	}
	
	/**
	 * Example: a tag size of 1000 with a footer gives 1020, counting the header and the footer.
	 */
	public int getRealTagSize() {
		return size + 10 + (hasfooter ? 10 : 0);
	}
	
	public int getMajVer() {
		return majVer;
	}
	
	public int getRevVer() {
		return revVer;
	}
	
	public byte[] getTagData() {
		return tagData;
	}
	
	public boolean hasFooter() {
		return hasfooter;
	}

	public void setTagData(byte[] tagData) {
		this.tagData = tagData;
	}
	
}
