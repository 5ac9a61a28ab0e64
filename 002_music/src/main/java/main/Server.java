/*
 * Empty base class for MP3Server; it adds no state or behavior.
 */
package main;

public class Server {
}
