package net.ixvatra;

/**
 * Dette grensesnittet brukes for meldinger som ber om en strøm
 */
public interface StreamRequest {
	/**
	 * Returnerer ID til strømmen som denne forespørselen peker på
	 * @return sid
	 */
	public int getSid();
}
