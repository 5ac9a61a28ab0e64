/*
 * Interactive console harness that drives MusicManager alone: it sets the database and music paths
 * in a fresh ConfigManager, initializes the manager, then reads commands until quit, end of input
 * or a read error, and calls stop on the way out. The commands simulate a client connection,
 * rebuild the database, or run a simple search whose streamed results are printed with album
 * boundaries.
 */
package testing;

import cfg.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import main.FatalStartupException;

import music.MusicManager;
import music.index.DatabaseException;
import music.index.IndexSearchStream;
import music.index.SearchItem;

import net.UserSession;

public class MusicSubsystemTester {
	/**
	 * Main metoden for testing av music subsystemet
	 * 
	 * Denne lar en utforske musikksubsystemet via MusicManager alene, uten resten av serveren.
	 */
	public static void main(String[] args){
		
		ConfigManager cfg = new ConfigManager();

		cfg.dbgsetstr("DBPath", "c:\\db.dat");
		
		// Two music folders are given in one value, separated by a semicolon.
		cfg.dbgsetstr("MusicPath", "D:\\Musikk;D:\\Sharedbo");
		
		MusicManager mm = new MusicManager(cfg);
		
		try {
			// Initialization must succeed before any command runs; on failure the trace is printed
			// and main returns without calling stop.
			mm.initialize();
		} catch (FatalStartupException e1) {
			e1.printStackTrace();
			return;
		}
		
		boolean quit = false;
		BufferedReader isr = new BufferedReader(new InputStreamReader(System.in));
		String cmd;
		
		pl("Welcome to the music subsystem tester");
		pl("This program allows you to use the \"simple search\" feature of ");
		pl("this complex system.");
		pl("");
		pl("This requires building the database, keeping the");
		pl("database up to date.");
		pl("Commands are:");
		pl("connect - engage database update by simulating a new connection from a client");
		pl("search <string> - search for music");
		pl("quit - close database and exit");
		

		while(!quit){
			
			try {
				cmd = isr.readLine();
				// The end of the input quits too.
				if(cmd == null){
					quit = true;
					continue;
				}
			
				String[] parts = cmd.split(" ");
				
				//Quit
				if(parts[0].equals("quit")){
					quit = true;
					pl("Goodbye");
					continue;
				}
				
				//Connect
				if(parts[0].equals("connect")){
					mm.notifyConnection(new UserSession());
					continue;
				}
				
				//Rebuild
				if(parts[0].equals("rebuild")){
					try {
						mm.rebuildDatabase();
					} catch (DatabaseException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				//Search
				if(parts[0].equals("search")){
					// A bare "search" or "search " splits into one part, since split drops
					// trailing empty strings, and gets the prompt instead.
					if(parts.length > 1){
						//Writes out result of simple search on the db
						IndexSearchStream iss = mm.searchSimple(cmd.substring(cmd.indexOf(" ") + 1 ));
						
						SearchItem si;
						
						// Records are pulled until null is returned; aBegin and aEnd bracket the
						// tracks of one album.
						while((si = iss.getNextRecord()) != null){
							if(si.aBegin){
								pl("ALBUM " + si.album + " BEGINS HERE");
							}
							
							pl("* [Artist=" + si.artist +
								"] [Album=" + si.album +
								"] [Track=" + si.title + "]");
							
							if(si.aEnd){
								pl("ALBUM " + si.album + " ENDS HERE");
							}
						}
					}else{
						pl("Type a search query please");
					}
					continue;
				}
				
				pl("Unknown command");
				
			} catch (IOException e) {
				quit = true;
			}
		}
		
		mm.stop();
	}
	
	private static void pl(String text){
		System.out.println(text);
	}
}
