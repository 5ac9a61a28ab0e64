/*
 * Checks that a player whose stream fails reports ERROR to its listener with the exception's
 * message, and that a second player started afterwards still plays its own stream through to
 * END_OF_MEDIA.
 */
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The client's player, which reads its stream at the bit rate.
 */
public class DummyPlayerTest {
	@Test
	public void aReadErrorFreesThePlaybackForTheNextPlayer() throws Exception {
		// Only the block read throws, so the ERROR with the message "gone" can only come from the
		// player reading in blocks.
		InputStream breaks = new InputStream() {
			public int read() {
				return 1;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				throw new IOException("gone");
			}
		};
		DummyPlayer first = new DummyPlayer(breaks, 128000);
		PlayerListener l = mock(PlayerListener.class);
		first.addPlayerListener(l);
		first.start();
		verify(l, timeout(2000)).playerUpdate(first, PlayerListener.ERROR, "gone");

		// 3200 bytes at 128000 bits per second is 3200 × 8 / 128000 = 0.2 s of playback, well
		// inside the 2000 ms timeout.
		DummyPlayer next = new DummyPlayer(new ByteArrayInputStream(new byte[3200]), 128000);
		next.addPlayerListener(l);
		next.start();
		verify(l, timeout(2000)).playerUpdate(eq(next), eq(PlayerListener.END_OF_MEDIA), any());
	}
}
