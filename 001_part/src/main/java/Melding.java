/** Message level structures.
 * Flere skyldes at dataene til en melding kan skrives direkte inn
 * i data-bufferen. */
class Melding {

/**
 * Header: two bytes of length, then a four-byte type.
 */
final static int HEADER_LENGDE = 6;
final static int VANLIG_LENGDE = 25;
/** Lengden på meldinsbufferen. */
final static int MAX_LENGDE    = 5*1024;

// constants for protocol messages 
public static final int INVALIDMSG      = 0xffffffff; // remember to modify this if you modify the constants!
public static final int CHALLENGE       = 0;
public static final int RESPONSE        = 1;
public static final int LAMERESP        = 2;
public static final int ACCEPTCLI       = 0x103;
public static final int UNK_REJECT      = 0x104;

public static final int CANCEL          = 0x5;

/**
 * Bit 31 in a type, as in SEARCHRSLT, marks streamed data; see STREAM_FLAG.
 */
public  static final int SEARCHMP3     = 0x100001;
public  static final int SEARCHMP3A     = 0x100002;
public  static final int SEARCHRSLT     = 0x80100101;

public static final int RQMSTRM         = 0x110001;
public static final int MFSTRMSG        = 0x80110101;

// internal
public static final int MINFOMSG        = 0x110102;

public static final int MLISTREQ        = 0x120001;
public static final int MLISTRESP       = 0x80120101;


public static final int MPAUSE         = 0x130001;
public static final int MPAUOK          = 0x130101;

// ved sending av samples er dette:
final static public int STREAM_FLAG     = 0x80000000;


/** type ord */
int type;
/** Nettolengde av melding (motsvarende data[]) */
int lengde;
/** Meldingens strøm-id. Kan (og vil) variere i en sending. */
int sid;

byte[] buffer;

Melding(){}

Melding(byte[] buffer, int lengde) {
  this.buffer=buffer;
  this.lengde=lengde;
  type=Nettverk.bytesToInt(buffer, 2);
  // In a stream message the byte right after the header is the stream id; every other message gets
  // sid -1.
  if (lengde>HEADER_LENGDE && (type & STREAM_FLAG)==STREAM_FLAG) {
    sid=Nettverk.unbyte(buffer[HEADER_LENGDE]);
  }
  else sid=-1;
}

/** Lager et hode i en byte-array. */
static void hode(byte[] dest, int len, int type) {
  // Only the first two bytes of the int encoding of len go into the header, so a length must fit
  // in 16 bits; MAX_LENGDE does.
  System.arraycopy(Nettverk.intToBytes(len),0,dest,0,2);
  System.arraycopy(Nettverk.intToBytes(type),0,dest,2,4);
}



}
