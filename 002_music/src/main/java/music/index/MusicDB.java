package music.index;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import main.FatalStartupException;

import music.IndexUpdatePolicyManager;
import music.MusicManager;
import music.format.InvalidFormatException;
import music.format.MusicFile;
import music.format.NullMusicFile;
import music.fscm.AggregateChangeMonitor;
import music.fscm.FSChangeListener;
import music.fscm.FilesystemChangeMonitor;

/**
 <p>Index database manager</p>
 <p>Module handles creating and updating the index database.</p>
**/
public class MusicDB implements FSChangeListener{
	public static final int FORMAT_MP3		= 0;
	
	private String filename;
	private String[] dirs;
	private MusicManager mm;
	private Connection conn;
	private volatile boolean indexUpdated;
	private volatile boolean indexUpdating;
	private volatile boolean cancelIndexUpdate;
	private PreparedStatement psAddFolder;
	private PreparedStatement psAddFile;
	private PreparedStatement psGetFileByUID;
	private AggregateChangeMonitor acm;
	private IndexUpdatePolicyManager iu;
	
	/**
	 * Only stores its arguments. No database work happens until open() is called.
	 */
	public MusicDB(MusicManager mm, String datafile, String[] dirs, IndexUpdatePolicyManager iu) throws FatalStartupException{
		filename = datafile;
		this.dirs = dirs;
		this.mm = mm;
		this.iu = iu;
		
		indexUpdated = false;
		indexUpdating = false;
		cancelIndexUpdate = false;
		psAddFile = null;
		psAddFolder = null;

	}
	
	/**
	 * Opens the database, creates the schema when the CheckInit record is missing, prepares
	 * statements and creates the change monitor. It does not start listening for changes; that
	 * happens after a committed update or a rebuild.
	 */
	public void open() throws FatalStartupException{
		// open database
		this.conn = this.getConnection(filename);
		boolean initialized = false;
		try{
			// check if database is initialized
			Statement chk = this.conn.createStatement();
			// A missing CheckInit table throws here and is swallowed, so a fresh or empty file
			// counts as uninitialized.
			initialized = chk.executeQuery("SELECT Initialized FROM CheckInit;").next();
			chk.close();
		}catch(SQLException e){}
		
		try{
			// initialize database if needed
			if(!initialized){
				this.generateSQLDatabase();
			}
		}catch(DatabaseException e){
			throw new FatalStartupException("Database setup failed",e);
		}
		
		try{
			// Initialize prepared SQL statements
			this.prepareStatements();
		}catch(SQLException e){
			throw new FatalStartupException("Database initialization failed",e);
		}
		
		// initialize file system change monitor
		acm = new AggregateChangeMonitor(dirs,this.mm.getFsPollInterval());
	}
	
	// initialize PreparedStatements used in this database interface
	private void prepareStatements()throws SQLException{
		// Folder paths bound here end with the separator, to match the lookups in
		// checkRootInDatabase and updateDirectory.
		psAddFolder = this.conn.prepareStatement("INSERT INTO Directory (Path, Modified) VALUES (?,?);");
		String sql = "INSERT INTO Track (Dir, Filename, Title, Artist, Album, Genre, Year, Modified, Supported, Trackno) "+
						"VALUES (?,?,?,?,?,?,?,?,?,?);";
		
		psAddFile = this.conn.prepareStatement(sql);
		
		// Shared statement, reused by getMusicFileById without locking.
		psGetFileByUID = this.conn.prepareStatement("SELECT Dir,Filename FROM Track WHERE Id=?");
	}
	
	public void close(){
		// Set before taking the lock so that a running updateIndex leaves its directory loop early
		// and releases the monitor.
		this.cancelIndexUpdate = true;
		if(this.acm!=null){
			this.acm.stop();
		}
		synchronized (this) {
			if(this.conn!=null){
				try {
					this.conn.close();
				} catch (SQLException e) {
					// Suppress any errors
				}				
			}
			
		}

	}
	
	// get a connection to the SQLite database at given file
	private Connection getConnection(String file) throws FatalStartupException {
		String url = "jdbc:sqlite:"+file;
		try {
			// Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			throw new FatalStartupException("Database could not be opened",e);
		} catch (ClassNotFoundException e) {
			throw new FatalStartupException("Database could not be opened",e);
		}
	}
	
	// initialize table structure and also insert the initialization record
	public void generateSQLDatabase() throws DatabaseException  {
		// Runs inside one transaction, so a failure partway leaves no CheckInit row, and the next
		// open() tries setup again.
		String[] initSql = {
			"BEGIN TRANSACTION;",
			"CREATE TABLE Track (Id INTEGER CONSTRAINT pk_track PRIMARY KEY AUTOINCREMENT , Dir TEXT, Filename TEXT, Title TEXT, "+
				"Artist TEXT, Album TEXT, Genre TEXT, Year INTEGER, Modified INTEGER, Supported INTEGER, Trackno INTEGER) ",
			"CREATE TABLE Directory (Id INTEGER CONSTRAINT pk_dir PRIMARY KEY AUTOINCREMENT, Path TEXT, Modified INTEGER);",
			"CREATE TABLE CheckInit (Initialized INTEGER);",
			"INSERT INTO CheckInit (Initialized) VALUES (1);",
			"COMMIT;"
		};

		try {
			this.executeMultiple(initSql);
		} catch (SQLException e) {
			throw new DatabaseException("Database setup failed", e);
		}		

	}
	
	// executes an array of statements.
	private void executeMultiple(String[] sql) throws SQLException {
		// Each string is run as its own statement, in order. The BEGIN and COMMIT entries must
		// stay first and last.
		for(String st : sql){
			Statement ps = this.conn.createStatement();
			ps.executeUpdate(st);
			ps.close();
		}
	}
	
	/**
	 * Performs index update
	 */
	synchronized void updateIndex() {
		if(!cancelIndexUpdate){ // if update has been cancelled, do not run
			try {
				indexUpdating = true;
				
				Statement s = this.conn.createStatement();
				s.executeUpdate("BEGIN TRANSACTION;");
				s.close();
				
				// A root counts as known if its absolute path plus separator is already a
				// Directory row, as addDirectoryToDatabase stores it.
				for(String path : dirs){ // insert new roots to database
					File root = new File(path);
					if(root.exists()){
						if(!this.checkRootInDatabase(path)){
							this.addDirectoryRecursive(root);
						}
					}else{
						this.mm.addError("nonexistdir", path);
					}
				}
				
				
				Statement st = this.conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT Path,Modified FROM Directory;");
				// go through directories in database to see if any changes have been done since modification
				while(rs.next() && !cancelIndexUpdate){
					String path = rs.getString(1);
					long modified = rs.getLong(2);
					File ftest = new File(path);
					if(!ftest.exists() || !ftest.isDirectory()){
						// Deletes by prefix, so records of subfolders go too, even if rs has not
						// reached them yet.
						this.removeDirsAndFiles(path); // remove records of missing directories
					}else{ // recursively check for subfolders, unregistered files and deleted files
						long newModification = ftest.lastModified();
						// Compares only the folder's own timestamp. Changes to a file's contents
						// that leave the folder's time unchanged are not seen here.
						if(newModification>modified){ // modified folder change in database? then update
							updateDirectory(ftest);
						}
					}
				}
				st.close();
				
				if(this.cancelIndexUpdate){
					s = this.conn.createStatement();
					s.executeUpdate("ROLLBACK;");
					s.close();
				}else{
					s = this.conn.createStatement();
					s.executeUpdate("COMMIT;");
					s.close();
					// The listener is added only after a successful commit.
					this.acm.notifyOnChange(this); // index is now up-to-date. Set up listener to check if it needs updating.
					this.indexUpdated = true;
				}
			} catch (SQLException e) {
				this.mm.addError("updatedb", e.toString());
				try {
					Statement s = this.conn.createStatement();
					s.executeUpdate("ROLLBACK;");
					s.close();
				} catch (SQLException e1) {}
			}finally{
				indexUpdating = false;
			}
		}

	}
	
	// update information of files and directories
	private void updateDirectory(File dir) throws SQLException {
		// recursively add unregistered subfolders
		File[] kid = dir.listFiles();
		// A folder that can't be read is left as it is.
		if(kid==null) return;
		// Child paths get a separator added, to match how addDirectoryToDatabase stores them.
		PreparedStatement ps = this.conn.prepareStatement("SELECT Path FROM Directory WHERE Path=?;");
		for(File t: kid){
			if(t.isDirectory()){
				ps.setString(1, t.getAbsolutePath()+File.separator);
				if(!ps.executeQuery().next()){
					this.addDirectoryRecursive(t);
				}
			}
		}
		ps.close();
		
		// add unregistered files, check for deleted files and see if any have been modified
		ps = this.conn.prepareStatement("SELECT Filename,Modified FROM Track WHERE Dir=?;");
		ps.setString(1, dir.getAbsolutePath()+File.separator);
		ResultSet files = ps.executeQuery();
		HashSet<String> dbFiles = new HashSet<String>();
		// check all registered files to see if they are still present or have been modified 
		while(files.next()){
			String name = files.getString(1);
			long modified = files.getLong(2);
			File f = new File(dir,name);
			if(f.exists()){
				if(f.lastModified()>modified){ // update file if changed in file system
					this.updateFileInfo(f);
				}
				// Only files still on disk are recorded, so the scan below does not insert them a
				// second time.
				dbFiles.add(name);
			}else{ // if file has disappeared from file system, delete
				PreparedStatement t = this.conn.prepareStatement("DELETE FROM Track WHERE Dir=? AND Filename=?;");
				t.setString(1, dir.getAbsolutePath()+File.separator);
				t.setString(2, name);
				t.executeUpdate();
				t.close();
			}
		}

		// Every file not already in the index gets a Track row, whether or not it is a music
		// format. Unsupported files are stored with Supported=0.
		for(File f : kid){ // search for unregistered files
			if(f.isFile()){
				if(!dbFiles.contains(f.getName())){
					this.addFile(f);
				}
			}
		}
		
		ps.close();
		// set directory modification date to current
		ps = this.conn.prepareStatement("UPDATE Directory SET Modified=? WHERE Path=?;");
		// Saving the folder's current time stops updateIndex from rescanning it until it changes
		// again.
		ps.setLong(1, dir.lastModified());
		ps.setString(2, dir.getAbsolutePath()+File.separator);
		ps.executeUpdate();
		ps.close();
		
	}
	
	// update information of a db record in file
	private void updateFileInfo(File f) throws SQLException {
		// The bind indexes do not follow the SET order: 7 is Supported and 8 is Trackno.
		PreparedStatement ps = this.conn.prepareStatement("UPDATE Track SET Title=?,Artist=?,Album=?,Genre=?,Year=?,"+
								"Modified=?,Supported=?,Trackno=? WHERE Dir=? AND Filename=?;");
		MusicFile mus;
		String path = f.getAbsolutePath();
		try{
			mus = MusicFile.openFile(path);
		}catch(IOException e){
			this.mm.addError("musicfile", path);
			return;
		}catch(InvalidFormatException e){
			this.mm.addError("musicfile", path);
			return;
		}
		
		// A null from openFile means the type is not recognized. Empty metadata is stored and
		// Supported is set to 0. When openFile throws instead, the row keeps its old data and
		// modification time.
		if(mus==null){
			mus = new NullMusicFile();
			ps.setInt(7, 0);
		}else{
			ps.setInt(7,1);
		}
		
		ps.setString(1, mus.getTitle());
		ps.setString(2, mus.getArtist());
		ps.setString(3, mus.getAlbum());
		ps.setString(4, mus.getGenre());
		ps.setInt(5, mus.getYear());
		ps.setLong(6, f.lastModified());
		ps.setString(9, f.getParent()+File.separator);
		ps.setString(10, f.getName());
		ps.setInt(8, mus.getTrackNumber());
		ps.executeUpdate();
		ps.close();
		
	}
	
	// remove directory records from database
	private void removeDirsAndFiles(String p) throws SQLException{
		String path = p;
		if(!path.endsWith(File.separator)){
			path=path+File.separator; // only remove items belonging to this directory, not folders with addtional characters while still having the given path.
									  // that is, if path = "/music", then there should be no match for "/music-old"
		}
		// LIKE prefix match: "/music/" removes "/music/" and everything below it. Underscore and
		// percent signs in the path also act as wildcards.
		PreparedStatement ps = this.conn.prepareStatement("DELETE FROM Directory WHERE Path LIKE ?;");
		ps.setString(1, path+"%");
		ps.executeUpdate();
		ps.close();
		
		// also remove file records
		PreparedStatement psf = this.conn.prepareStatement("DELETE FROM Track WHERE Dir LIKE ?;");
		psf.setString(1, path+"%");
		psf.executeUpdate();
		psf.close();
	}
	
	// update database with given paths without recursively stepping into directory.
	private void addDirectoryToDatabase(File dir)throws SQLException{
		// Uses the shared prepared statement, so callers must hold the instance lock.
		this.psAddFolder.setString(1, dir.getAbsolutePath()+File.separator);
		this.psAddFolder.setLong(2, dir.lastModified());
		this.psAddFolder.executeUpdate();
	}
	
	// recursively step into directory
	private void addDirectoryRecursive(File dir) throws SQLException{
		this.addDirectoryToDatabase(dir);
		// listFiles returns null if the folder cannot be read; it is then stored without contents.
		File[] sub = dir.listFiles();
		if(sub==null) return;
		for(File f : sub){
			if(f.isDirectory()){
				this.addDirectoryRecursive(f);
			}else{
				this.addFile(f);
			}
		}
	}
	
	// add file record to database
	private void addFile(File f) throws SQLException{
		MusicFile mus;
		String path = f.getAbsolutePath();
		try{
			mus = MusicFile.openFile(path);
		}catch(IOException e){
			this.mm.addError("musicfile", path);
			return;
		}catch(InvalidFormatException e){
			this.mm.addError("musicfile", path);
			return;
		}
		// Bind indexes 1 to 10 follow the column order in prepareStatements. Supported is 9.
		PreparedStatement p = this.psAddFile;
		
		// if file type not recognized, insert empty metadata
		if(mus==null){
			mus = new NullMusicFile();
			p.setInt(9,0);
		}else{
			p.setInt(9, 1);
		}
		
		
		p.setString(1,f.getParent()+File.separator);
		p.setString(2, f.getName());
		p.setString(3, mus.getTitle());
		p.setString(4, mus.getArtist());
		p.setString(5, mus.getAlbum());
		p.setString(6, mus.getGenre());
		p.setInt(7, mus.getYear());
		p.setLong(8, f.lastModified());
		p.setLong(10, mus.getTrackNumber());
		p.executeUpdate();		
	}
	
	// check if directory needs to be added to database
	private boolean checkRootInDatabase(String path) throws SQLException{
		PreparedStatement pscr = this.conn.prepareStatement("SELECT Path FROM Directory WHERE Path=?;");
		pscr.setString(1, new File(path).getAbsolutePath()+File.separator);
		boolean rec = pscr.executeQuery().next();
		
		pscr.close();
		return rec;
	}

	/**
	 * Skipped while an update is running, so detected changes do not pile up as queued threads.
	 */
	public void requestIndexUpdate() {
		if(!this.indexUpdating){
			this.asyncUpdate();
		}
	}
	
	/**
	 * Cancels any running update, then starts a new one that always runs.
	 */
	public void requireIndexUpdate(){
		this.cancelUpdate();
		this.asyncUpdate();
	}
	
	/**
	 * Setting the flag makes a running updateIndex leave early. Taking the lock waits for it to
	 * finish, then clears the flag so the next update is not skipped.
	 */
	private void cancelUpdate(){
		this.cancelIndexUpdate = true;
		synchronized(this){
			this.cancelIndexUpdate = false;
		}

	}
	
	// start asynchronous index update
	private void asyncUpdate(){
		IndexUpdaterThread iut = new IndexUpdaterThread(this);
		iut.start();

	}

	public boolean isUpToDate() {
		return this.indexUpdated;
	}
	
	// change index directories to given new paths
	public synchronized void changePaths(String[] newDirs){
		// Deletes rows that do not lie under any of the new roots. Roots are matched with the
		// separator added, so "/music" does not keep "/music-old/". An empty array deletes
		// everything.
		try{
			PreparedStatement del1;
			PreparedStatement del2;
			if(newDirs.length!=0){
				String sql = "DELETE FROM Directory WHERE NOT (Path LIKE ?";
				String sqlFiles = "DELETE FROM Track WHERE NOT (Dir LIKE ?";
				for(int i=1;i<newDirs.length;i++){
					sql = sql+" OR Path LIKE ?";
					sqlFiles = sqlFiles+" OR Dir LIKE ?";
				}
				
				sql = sql+");";
				sqlFiles = sqlFiles+");";
				
				del1 = this.conn.prepareStatement(sql);
				del2 = this.conn.prepareStatement(sqlFiles);
				int c = 1;
				for(String root : newDirs){
					root = new File(root).getAbsolutePath();
					del1.setString(c, root+File.separator+"%");
					del2.setString(c, root+File.separator+"%");
					c++;
				}
			}else{
				del1 = this.conn.prepareStatement("DELETE FROM Directory;");
				del2 = this.conn.prepareStatement("DELETE FROM Track;");
			}
			
			del1.executeUpdate();
			del2.executeUpdate();
			
			this.dirs=newDirs;
			// The monitor is replaced so that it watches only the new roots.
			this.acm.stop();
			this.acm = new AggregateChangeMonitor(this.dirs,mm.getFsPollInterval());
			this.acm.notifyOnChange(this);
			
			this.requireIndexUpdate();
		}catch(SQLException e){
			this.mm.addError("updatedb", e.toString());
		}
		
		
	}
	
	// create database from scratch
	public synchronized void rebuildDatabase() throws DatabaseException {
		// Blocks requestIndexUpdate while the file is deleted and created again.
		this.indexUpdating=true;
		if(this.acm!=null){
			this.acm.stop();
		}
		try{
			this.conn.close();
		}catch(SQLException e){}
		
		File dbFile = new File(this.filename);
		if(dbFile.exists()){
			if(!dbFile.delete()){
				this.mm.addError("rebuilderror", "[delete] "+this.filename);
				this.indexUpdating=false;
				throw new DatabaseException("Database rebuild");
			}
		}
		
		// Removes any leftover SQLite rollback journal so it is not applied to the new file.
		File dbJournalFile = new File(this.filename+"-journal");
		dbJournalFile.delete();
		
		
		try {
			this.conn = this.getConnection(this.filename);
		} catch (FatalStartupException e) {
			this.mm.addError("rebuilderror", e.toString());
			this.indexUpdating=false;
			throw new DatabaseException("Database rebuild");
		}
		try {
			this.generateSQLDatabase();
		} catch (DatabaseException e) {
			this.mm.addError("rebuilderror", e.toString());
			this.indexUpdating=false;
			throw e;
		}
		
		try {
			this.prepareStatements();
		} catch (SQLException e) {
			this.mm.addError("rebuilderror3", e.toString());
			this.indexUpdating=false;
			throw new DatabaseException("Database rebuild");
		}
		
		for(String t : this.dirs){
			File root = new File(t);
			if(!root.exists()){
				this.mm.addError("nonexistdir", t);
			}else{
				try {
					this.addDirectoryRecursive(new File(t));
				} catch (SQLException e) {
					this.mm.addError("rebuilderror2", e.toString());
				}
			}
		}


		this.indexUpdating = false;
		this.indexUpdated = true;
		this.acm = new AggregateChangeMonitor(this.dirs,mm.getFsPollInterval());
		this.acm.notifyOnChange(this);
	}
	
	@Override
	public void fsChangeDetected(FilesystemChangeMonitor fscm) {
		this.indexUpdated=false;
		if(this.iu.doIndexUpdate()){
			this.requestIndexUpdate();
		}
	}
	
	public boolean isOpen(){
		try {
			return !this.conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	
	public Connection getActiveConnection(){
		return this.conn;
	}
	
	public MusicFile getMusicFileById(int uid){
		try{
			this.psGetFileByUID.setInt(1, uid);
			ResultSet rs = this.psGetFileByUID.executeQuery();
			if(rs.next()){
				// Dir already ends with a separator, so the path built here contains two. Any
				// error, including a file that can no longer be opened, returns null.
				MusicFile  mf = MusicFile.openFile(rs.getString(1)+File.separator+rs.getString(2));
				rs.close();
				return mf;
			}else{
				rs.close();
				return null;
			}

		}catch(Exception e){
			return null;
		}
		
	}
}
