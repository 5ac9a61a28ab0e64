/*
 * Scratch program printing the results of small experiments: a HashMap lookup of an absent key, an
 * int round trip through the Util byte conversions, array equality, file timestamps, String.split
 * counts and Integer.parseInt on mixed strings.
 */
package testing;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import net.Util;

public class General {
	public static void main(String[] args){
		int neg=0;
		System.out.println("neg="+neg);
		
		HashMap<Integer, General> map = new HashMap<Integer, General>(); 
		
		// No entry for key 10 exists, so get returns null and the next line prints "null".
		General der = map.get(10);
		
		System.out.println("non-existant entry: " + der);
		System.out.println();
		
		//Util testing:
		int t = -2147483642;		
		System.out.println("t="+t); 
		
		byte[] ar = Util.intToBytes(t);
		
		for(int i=0;i<4;i++)
			System.out.println("ar["+i+"]="+ar[i]);
		
		System.out.println("len="+ar.length); 
		
		System.out.println("res="+Util.bytesToInt(ar,0));
		
		
		
		//Byte array likhet
		byte[] a = {'a','b','d'};
		byte[] b = {'a','b','d'};
		
		// Arrays inherit equals from Object, so two arrays with equal contents compare by identity
		// and this prints false.
		System.out.println("equal? " + a.equals(b));
		
		File dir = new File("C:\\ATI");
		
		Date d = new Date(dir.lastModified());
		
		System.out.println("last modified: " + d);
		
		long start = System.currentTimeMillis();
		
		System.out.println("elapsed: " + ((System.currentTimeMillis() - start)/1000) + "s");
		
		File fc = new File("C:\\ATI\\Support\\");

		System.out.println("parn: " + fc.getAbsolutePath());
		
		// Prints 2, 1 and 1, because splitting an empty string yields one empty element.
		System.out.println("1: " + "i;o".split(";").length + " - 2: " + "ii".split(";").length +
				" - 3: " +"".split(";").length);
		
		try {
			int y = Integer.parseInt("123123");
		
			System.out.println("Great success! " + y);
			
			// This parse throws NumberFormatException, so control jumps to the catch and the third
			// parse never runs.
			y = Integer.parseInt("123123 balle");
			
			System.out.println("Great success! " + y);

			y = Integer.parseInt("1231bananas");
		
			System.out.println("Great success! " + y);


		} catch (NumberFormatException e) {
			System.out.println("failed");
		}
	}
	
	public static void readAllModifyIn(File parent){
		File[] sub;
		File f = parent;
		
		long x = 0; //nested directory, date
		long y = 0; //file date
		
		x = f.lastModified();
		
		sub = f.listFiles();

		for(File su: sub){
			if(su.isDirectory())
				readAllModifyIn(su);
			else
				y = su.lastModified();
		}
		
		x = x + y;
	}
}
