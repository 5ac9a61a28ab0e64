/*
 * Stand-in for JSR-135's TimeBase, which neither MicroEmulator's jar nor any registry holds.
 * DummyPlayer names the type only and calls none of its members.
 */
package javax.microedition.media;

public interface TimeBase {
}
