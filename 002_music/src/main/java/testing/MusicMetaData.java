/*
 * Command-line tool that walks one music folder, opens each matching MP3 and prints its tag fields
 * as read from each source, then its playtime and bitrate, pausing for a key press between files.
 * The integer constants index both the label array and the field switch in print, so their order
 * must match label.
 */
package testing;

import java.io.File;
import java.io.IOException;

import music.format.InvalidFormatException;
import music.format.MusicFile;
import music.format.TrackInfoSet;
import music.format.mp3.MP3File;

public class MusicMetaData {
	public static final int ALBUM = 0;
	public static final int ARTIST = 1;
	public static final int TITLE = 2;
	public static final int GENRE = 3;
	public static final int TRACKNO = 4;
	public static final int YEAR = 5;
	public static final int PLAYTIME = 6;
	
	public static final String[] label = {"ALBUM", "ARTIST", "TITLE", "GENRE", "TRACKNO", "YEAR", "PLAYTIME"};
	
	public static void main(String[] args){
		File musik = new File("D:\\Musikk\\");
		
		File[] ls = musik.listFiles();
		
		for(File f : ls){
			// Only plain files whose names end in "Song.mp3" are shown; everything else is
			// skipped.
			if(!f.getName().endsWith("Song.mp3") || f.isDirectory())
				continue;
			
			printMP3Info(f);
			
			try {
				// Blocks until a byte arrives on standard input before moving to the next file.
				System.in.read();
			} catch (IOException e) {}
		}
	}
	
	private static void printMP3Info(File file){
		System.out.println("File: " + file.getName() + "\n\n");
		
		MP3File mf = null;
		
		try {
			// The cast assumes openFile returns an MP3File for this path; an I/O or format error
			// is printed and the file is skipped.
			mf = (MP3File) MusicFile.openFile(file.getAbsolutePath());
		} catch (IOException e) {
			System.out.println(e);
			return;
		} catch (InvalidFormatException e) {
			System.out.println(e);
			return;
		}
		
		TrackInfoSet[] sets = mf.getFromEachSource();
		
		System.out.println("--Track name--");
		
		for(int i = 0; i < label.length; i++){
			System.out.println(label[i]);
			print(sets, i);
		}
		
		System.out.print("Playtime: " + mf.getSeconds());
		
		// Example: 245 seconds prints as [4:5], because the seconds are not zero-padded.
		int min = mf.getSeconds() / 60;
		int sec = mf.getSeconds() % 60;
		
		System.out.println(" [" + min + ":" + sec + "]");
		
		System.out.println("Bitrate: " + mf.getAverageBitsPerSec());
		
		System.out.println("\n\n");
	}
	
	private static void print(TrackInfoSet[] sets, int index){
		String[] name = {" ID3v1     ", " ID3v2     ", " Path guess", " Final     "};
		// Reads four sets, labelled in order ID3v1, ID3v2, path guess and final, so
		// getFromEachSource must return at least four entries.
		for(int i = 0; i < 4; i++){
			switch(index){
			case MusicMetaData.ALBUM:
				System.out.println(name[i] + ": " + sets[i].album);
				break;
			case MusicMetaData.ARTIST:
				System.out.println(name[i] + ": " + sets[i].artist);
				break;
			case MusicMetaData.TITLE:
				System.out.println(name[i] + ": " + sets[i].title);
				break;
			case MusicMetaData.GENRE:
				System.out.println(name[i] + ": " + sets[i].genre);
				break;
			case MusicMetaData.TRACKNO:
				System.out.println(name[i] + ": " + sets[i].trackno);
				break;
			case MusicMetaData.YEAR:
				System.out.println(name[i] + ": " + sets[i].year);
				break;
			case MusicMetaData.PLAYTIME:
				System.out.println(name[i] + ": " + sets[i].playtime);
				break;
			}
		}
	}
}
