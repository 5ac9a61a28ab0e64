import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Lagring av vindusplassering, innstillinger og serveroversikt.
 */
class Lagring {
  
/** Database for options. */
private RecordStore options;
/** Database for vindusposisjon. */
private RecordStore vinduer;
/** En enumerator for vindusdefinisjoner. */
private RecordEnumeration reVinduer;

/**
 * Name of the options record store; the first five records hold fixed settings and every record
 * after them is a stored server.
 */
static final private String RS_OPTIONS_NAME = "options3";
static final private String RS_WINDOW_NAME = "window";
/**
 * Record ids in RMS start at 1, so the four server-list loops assume these five records were added
 * first by settOppFørste.
 */
static final private int NUM_FIXED_OPTIONS_RECORDS = 5;
static final int OPTIONS_PLAYER = 0;
static final int OPTIONS_WINDOW = 1;
static final int OPTIONS_GEN = 2;
static final int OPTIONS_SERVER = 3;
static final int OPTIONS_RESERVED = 4;

/** Lengde på posten som lagrer spillerinnstillinger på. */
final static private int PLAYER_OPTIONS_LENGTH = 10;
/** Posten som lagrer vindusinnstillinger på. */
final static private int WINDOW_OPTIONS_LENGTH = 10;
/** Lengde på posten som lagrer auto innkobling. */
final static private int SERVER_OPTIONS_LENGTH = 20;
/** Lengden på posten som lagrer diverse innstillinger */
final static private int GENERAL_OPTIONS_LENGTH = 10;

/**
 * Fallback length for an options record that can't be read, so callers indexing up to byte 9 don't
 * overflow.
 */
final static private int MIN_OPTIONS_LENGTH = 10;

private boolean erFørste;

private boolean holdIMinnet;
private byte[] serverOpt;
private static final int SOPT_REGNO = 1;
private static final int SOPT_REGID = 2;
private static final int SOPT_FLAGS = 3;



/** Konstruerer en lagringsinstans, og åpner/oppretter nødvendige
  * rec.stores. Viktig at feil, spes FatalStartup, blir fanget opp.
  */
Lagring()
throws FatalStartup {
  try {
    // Åpne en eksisterende DB først.
    erFørste=false;
    // The window store is created if missing, but options is opened with create=false so its
    // absence signals the first run.
    vinduer = RecordStore.openRecordStore(RS_WINDOW_NAME, true);
    options = RecordStore.openRecordStore(RS_OPTIONS_NAME, false);
  }
  catch (RecordStoreNotFoundException e) {
    // forste kjøring: sett opp data først.
    settOppFørste();
  }
  catch (RecordStoreException e) {
    // Finner ikke db -> abort.
    throw new FatalStartup("Couldn't open permanent storage");
  }

  // Server options start out cached; glemServerOptions turns caching off once auto-connect has
  // been resolved.
  holdIMinnet = true;
  reVinduer=null;
  serverOpt();
} // constructor
  
void visInnhold() {
  try {
    System.out.println("Innhold i databasen; ");

    // options
    RecordEnumeration re = options.enumerateRecords(null , null, false);
    int i=0;
    while (re.hasNextElement()) {
      System.out.println("-> "+ (i=re.nextRecordId())+" ");
      byte[] den=options.getRecord(i);
      System.out.print("    ");
      for (int j=0;j<den.length;++j) System.out.print(" "+Nettverk.unbyte(den[j]));
      System.out.println();
      for (int j=0;j<den.length;++j) System.out.print(" "+(char) den[j]);
      System.out.println();
    }

  } catch (RecordStoreNotOpenException e)    {  e.printStackTrace();  
  } catch (InvalidRecordIDException e)       {  e.printStackTrace();  
  } catch (RecordStoreException e)           {  e.printStackTrace();  
  }
}


/**
 * Returns the cached server options record when present, so writes into the returned array change
 * the cache too.
 */
private byte[] serverOpt() {
  if (serverOpt!=null) return serverOpt;
  try {
    byte[] so=options.getRecord(OPTIONS_SERVER+1);
    if (holdIMinnet) serverOpt=so;
    return so;
  } catch (RecordStoreException e) {
    // On a read failure a zeroed record of full length is returned so callers can still index
    // bytes 1 to 9.
    byte[] so=new byte[SERVER_OPTIONS_LENGTH];
    so[0]=0;
    return so;
  }
}

private void glemServerOptions() {
  holdIMinnet=false;
  serverOpt=null;
}


private void lagreOptions(int idx, byte[] nye) {
  try {
    options.setRecord(idx+1,nye,0,nye.length);
  } catch (RecordStoreException e) {
  }
}

/** Henter ut array med hver lagrede server. */
Server[] getServerListe() {
  try {
    int len=options.getNumRecords();
    // Assumes every record past the five fixed ones is a server; if that count is off, the array
    // keeps null slots at the end.
    Server[] res = new Server[len-NUM_FIXED_OPTIONS_RECORDS];
    RecordEnumeration re=options.enumerateRecords(new RecordFilter() {
          public boolean matches(byte[] candidate) {
            // Fixed records have bit 0x80 set in byte 0 (see addZeros), so only server records
            // with a type below 0x80 pass.
            return (candidate[0] & 0x80)==0;
          }
        }
      , null, false);
    // Bounded by both the array size and the enumeration, so an extra matching record can't
    // overrun res.
    for (int i=0; i<len-NUM_FIXED_OPTIONS_RECORDS && re.hasNextElement(); ++i) {
      res[i]=lastServer(re.nextRecordId());
    }
    re.destroy();
    return res;
  }
  catch (RecordStoreException e) {
    return new Server[0];
  }
}

/** Laster opplysninge om server fra rec.store. */
Server lastServer(int id) {
  Server r=new Server();
  byte[] sv;
  try {
    sv=options.getRecord(id);
  } catch (RecordStoreException e) {
    return r;
  }
  // Layout: type, port low byte, port high byte, name length, name bytes, then the password
  // filling the rest.
  if (sv!=null && sv.length>=4) {
    r.id=id;
    r.type=Nettverk.unbyte(sv[0]);
    int p=Nettverk.unbyte(sv[1]);
    // Port is little-endian; for example bytes 0x90 0x1F give 0x1F90 = 8080.
    r.port=p+(Nettverk.unbyte(sv[2])<<8);
    int namel=Nettverk.unbyte(sv[3]);
    r.name   =new String(sv,4      ,namel);
    r.password=new String(sv,4+namel,sv.length-4-namel);
  }
  return r;
}

/** Sletter opplysninger om server. */
void slettServer(Server server) {
  try {
    options.deleteRecord(server.id);
  } catch (RecordStoreException e) {
  }
}

/** Lager en byte[] fra start. */
private byte[] lagServer(Server start) {
  // Uses the platform default encoding, and lastServer decodes with the same default.
  byte[] n = start.name.getBytes();
  byte[] p = start.password.getBytes();
  int len=4+n.length+p.length;
  byte[] rec=new byte[len];
  rec[0]=(byte) start.type;
  rec[1]=(byte) (start.port & 0xff);
  rec[2]=(byte) (start.port>>8);
  // The name length is stored in one byte, so names longer than 255 bytes are truncated.
  rec[3]=(byte) n.length;
  System.arraycopy(n,0,rec,4,n.length);
  System.arraycopy(p,0,rec,4+n.length,p.length);
  return rec;
}

/** Legger nye opplysninger om en server.
  * @return true ved OK, ellers false. */
boolean leggTilServer(Server serv) {
  try {
    byte[] s=lagServer(serv);
    serv.id=options.addRecord(s,0,s.length);
    return true;
  } catch (RecordStoreException e) {
    return false;
  }
}

boolean settServer(int id, Server serv) {
  try {
    byte[] s=lagServer(serv);
    options.setRecord(serv.id,s,0,s.length);
    return true;
  } catch (RecordStoreException e) {
    return false;
  }
}

/** Gir beskjed om eventuell auto-kobling. */
Server alltidTilkoble() {
  byte[] dat=serverOpt();
  // Bit 0x80 of byte 3 marks auto-connect; the server's id is in byte 2.
  if ((Nettverk.unbyte(dat[SOPT_FLAGS]) & 0x80) == 0x80) {
    // Da vet man at det er riktig server
    Server s=lastServer(dat[SOPT_REGID]);
    // en liten feilsjekk kan ikke skade.
    if (s.name!=null) {
      // Caching stops here, so later calls to serverOpt read the record fresh from the store.
      glemServerOptions();
      return s;
    }
  }
  return null;
}

/** Sier til at vi nå alltid skal koble til serveren med denne id.
  * @param id serverens DB id i lagringen. */
void settAutoTilkobling(int id) {
  byte[] sopp=serverOpt();
  sopp[SOPT_FLAGS]=(byte) (sopp[SOPT_FLAGS] | 0x80);
  sopp[SOPT_REGID]=(byte) id;
  lagreOptions(OPTIONS_SERVER,sopp);
}

int getForrigeId() {
  byte[] so=serverOpt();
  return so[SOPT_REGID];
}

/** Registrerer at vi har tilkoblet server med denne ID nå. */
void registrerTilkobling(int id) {
  byte[] so=serverOpt();
  int forrigeId=so[SOPT_REGID];
  if (id==forrigeId) {
    // Byte 1 counts repeated connections to the same server and wraps after 255.
    so[SOPT_REGNO]++;
  }
  else{
    so[SOPT_REGNO]=0;
    so[SOPT_REGID]=(byte) id;
  }
  lagreOptions(OPTIONS_SERVER,so);
}


private void settOppFørste() throws FatalStartup {
  erFørste=true;
  try {
    options = RecordStore.openRecordStore(RS_OPTIONS_NAME, true);
    // Order decides the record ids: player gets 1, window 2, general 3, server 4, reserved 5.
    addZeros(PLAYER_OPTIONS_LENGTH, OPTIONS_PLAYER);
    addZeros(WINDOW_OPTIONS_LENGTH, OPTIONS_WINDOW);
    addZeros(GENERAL_OPTIONS_LENGTH, OPTIONS_GEN);
    addZeros(SERVER_OPTIONS_LENGTH, OPTIONS_SERVER);
    addZeros(1, OPTIONS_RESERVED);
  } catch (RecordStoreException e) {
      throw new FatalStartup("Couldn't open permanent storage");
    }
}

private void addZeros(int size, int id) throws RecordStoreException {
  byte[] data=new byte[size];
  // Byte 0 carries the 0x80 marker and the slot index, so getServerListe's filter skips these
  // records.
  data[0] = (byte) (0x80 | id);
  options.addRecord(data,0,size);
}




/** Sier om dette er første gang vi kjører på denne maskinen. */
boolean erFørste(){
  return erFørste;
}

/** Lukker rec.stores. */
void avslutt() {
  try {
    options.closeRecordStore();
    vinduer.closeRecordStore();
  } catch (RecordStoreNotOpenException e) {
  } catch (RecordStoreException e) {
  }
}

String getKlientNavn() {
  byte[] opt=serverOpt();
  // Byte 9 holds the name length and the name starts at byte 10, so it must fit within the record.
  int len=Nettverk.unbyte(opt[9]);
  return new String(opt, 10, len);
}


private void lastVinduDefinisjon() {
  
    try {
      reVinduer=vinduer.enumerateRecords(null,new RecordComparator() {
      public int compare(byte[] rec1,byte[] rec2) {
	// Records shorter than two bytes have no position key and compare as equal.
	if (rec1.length<2 || rec2.length<2) return RecordComparator.EQUIVALENT;
	int pos1 = Nettverk.signedShort(rec1,0);
	int pos2 = Nettverk.signedShort(rec2,0);
	// Never returns EQUIVALENT for equal keys, so records with the same position come in an
	// unspecified order.
	return pos1>pos2 ? RecordComparator.FOLLOWS : RecordComparator.PRECEDES;
      }}, false);
    } catch (RecordStoreException e) {
    }
}


/** Henter neste vindusdefinisjon fra lagringen.
  * Når neste() gir null, er alle hentet, og objektet deaktiveres. */
LagringsEnhet nesteVinduDefinisjon() {
  if (reVinduer==null){
    lastVinduDefinisjon();
  }
  try {
    LagringsEnhet neste = new LagringsEnhet();
    // Once the enumeration is exhausted this throws, which ends the iteration and resets it for
    // the next pass.
    neste.id   = reVinduer.nextRecordId();
    neste.data = vinduer.getRecord(neste.id);
    return neste;
  } catch (RecordStoreException e) {
    if (reVinduer!=null) {
      reVinduer.destroy();
      reVinduer=null;
    }
    return null;
  }
}

void settVindu(LagringsEnhet e) {
  try {
    vinduer.setRecord(e.id, e.data, 0, e.data.length);
  } catch (RecordStoreException ex) {
  }
}

/** Legger vindu lagret i enhet.  */
int leggTilVindu(LagringsEnhet e) {
  try {
    return vinduer.addRecord(e.data,0, e.data.length);
  } catch (RecordStoreException ex) {
    return -1;
  }
}

byte[] getOptions(int id) {
  try {
    return options.getRecord(id+1);
  } catch (RecordStoreException e) {
    byte[] data=new byte[MIN_OPTIONS_LENGTH];
    // Same marker in byte 0 as for a freshly created fixed record.
    data[0] = (byte) (0x80 | id);
    return data;
  } 
}

void setOptions(int id, byte[] b) {
  try {
    options.setRecord(id+1, b, 0, b.length);
  } catch (RecordStoreException e) {
  }
}

int getVinduIndeks() {
  byte[] o = getOptions(OPTIONS_WINDOW);
  return Nettverk.unbyte(o[1]);
}

void setVinduIndeks(int idx) {
  byte[] o = getOptions(OPTIONS_WINDOW);
  o[1] = (byte) idx;
  setOptions(OPTIONS_WINDOW, o);
}

/**
 * Returns the stored playlist id and writes the next one back into bytes 2 and 3.
 */
int getNesteSpillelisteId() {
  byte[] o = getOptions(OPTIONS_WINDOW);
  int id = Nettverk.kort(o, 2);
  byte[] ny = Nettverk.intToBytes(id + 1);
  o[2] = ny[0];
  o[3] = ny[1];
  setOptions(OPTIONS_WINDOW, o);
  return id;
}


/** Åpner spillelisterecordstoren og etiketerer den med spid */
RecordStore getSpillelisteRS(int spid) throws RecordStoreException {
  // Each playlist has its own record store, named by the prefix plus the id.
  return RecordStore.openRecordStore("playlist"+spid,true);
}

void slettSpillelisteRS(int spid) throws RecordStoreException {
  RecordStore.deleteRecordStore("playlist"+spid);
}

} // class Lagring
