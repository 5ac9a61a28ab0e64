/*
 * Tests what Lagring stores: servers, options and window definitions. Each test first creates
 * record stores kept in a map behind a mocked MicroEmulator, then checks the data by building a
 * fresh Lagring over the same stores. The tests cover the auto-connect server and the last
 * connection id, the byte layout of the options store, the order of songs inserted after another
 * song, and reading windows back in the order they were stored. clear removes the emulator after
 * each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.util.RecordStoreImpl;

/**
 * The client's stored servers and windows, in MicroEmulator's record stores kept in memory.
 */
public class LagringTest {
	@After
	public void clear() {
		MIDletBridge.setMicroEmulator(null);
	}

	private static void recordStoresInMemory() throws Exception {
		final Map<String, RecordStoreImpl> stores = new HashMap<String, RecordStoreImpl>();
		final RecordStoreManager rsm = mock(RecordStoreManager.class);
		// Acts like a real manager. A missing store is created only when the second argument is
		// true, and otherwise RecordStoreNotFoundException is thrown. An existing store is marked
		// open and the same instance is returned, so a later Lagring sees the records an earlier
		// one wrote.
		when(rsm.openRecordStore(anyString(), anyBoolean())).thenAnswer(inv -> {
			String name = inv.getArgument(0);
			if (!stores.containsKey(name)) {
				if (!(Boolean) inv.getArgument(1)) {
					throw new RecordStoreNotFoundException(name);
				}
				stores.put(name, new RecordStoreImpl(rsm, name));
			}
			stores.get(name).setOpen(true);
			return stores.get(name);
		});
		// Every store reports a fixed 1 MiB (1 << 20 bytes) of available space.
		when(rsm.getSizeAvailable(org.mockito.ArgumentMatchers.any())).thenReturn(1 << 20);
		MicroEmulator emu = mock(MicroEmulator.class);
		when(emu.getRecordStoreManager()).thenReturn(rsm);
		MIDletBridge.setMicroEmulator(emu);
	}

	private static Server server(String name) {
		Server s = new Server();
		s.type = Server.TYPE_MANUELL;
		s.name = name;
		s.port = 9888;
		s.password = "pw";
		return s;
	}

	@Test
	public void serverChosenForStartIsGivenBack() throws Exception {
		recordStoresInMemory();
		Lagring l = new Lagring();
		assertNull(l.alltidTilkoble());
		Server a = server("a"), b = server("b");
		l.leggTilServer(a);
		l.leggTilServer(b);
		// as ServerSetup and Setup do for "Koble til" with the option chosen
		l.settAutoTilkobling(b.id);
		l.registrerTilkobling(b.id);

		// A new Lagring has to read the options back from the record store, so these values cannot
		// come from l's fields.
		Lagring next = new Lagring();
		assertEquals(b.id, next.getForrigeId());
		Server s = next.alltidTilkoble();
		assertEquals("b", s.name);
		assertEquals(b.id, s.id);

		next.registrerTilkobling(-1); // offline
		assertEquals(-1, next.getForrigeId());
	}

	@Test
	public void eachOptionGoesToItsOwnRecord() throws Exception {
		recordStoresInMemory();
		Lagring l = new Lagring();
		Server a = server("a");
		l.leggTilServer(a);
		l.settAutoTilkobling(a.id);
		l.setVinduIndeks(2);
		// Each call to getNesteSpillelisteId hands out the next id, one higher than the last.
		int first = l.getNesteSpillelisteId();
		assertEquals(first + 1, l.getNesteSpillelisteId());

		// records 1 to 4: player, window, general and server options, as settOppFørste adds them
		RecordStore rs = RecordStore.openRecordStore("options3", false);
		// The player and general records are compared whole, all 10 bytes. The window record is
		// checked only at byte 1, where the index 2 appears, and the server record only at byte 3.
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, rs.getRecord(1));
		assertEquals(2, rs.getRecord(2)[1]);
		assertArrayEquals(new byte[] { (byte) 0x82, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, rs.getRecord(3));
		assertEquals((byte) 0x80, rs.getRecord(4)[3]);
		Lagring next = new Lagring();
		assertEquals(2, next.getVinduIndeks());
		assertEquals("a", next.alltidTilkoble().name);
	}

	/** The uids of the list's songs in order, read through the player position. */
	private static String songs(SpillelisteVindu liste) {
		StringBuilder uids = new StringBuilder();
		// Position -1 makes getNesteSang start at the first song. Each step moves the position one
		// past the current index, until getNesteSang returns null.
		liste.settSpillerSang((short) -1);
		for (int[] sang; (sang = liste.getNesteSang()) != null;) {
			uids.append(sang[0]);
			liste.settSpillerSang((short) (liste.getSpillerIdx() + 1));
		}
		return uids.toString();
	}

	@Test
	public void songsInsertedAfterAnotherKeepTheirPlace() throws Exception {
		recordStoresInMemory();
		// Deep stubs return mocks for any chained call the windows make on the device.
		DeviceFactory.setDevice(mock(Device.class, RETURNS_DEEP_STUBS));
		HovedVindu hv = mock(HovedVindu.class);
		Lagring l = new Lagring();
		SpillelisteVindu liste = new SpillelisteVindu(0);
		liste.start(hv, null, null, l);
		for (int uid = 1; uid <= 3; uid++) {
			liste.leggTil(uid, "Artist", "Song " + uid, 0); // keys 10, 20, 30
		}
		liste.leggTilEtter(0, 4, "Artist", "Song 4", 0); // between 10 and 20
		liste.leggTilEtter(0, 5, "Artist", "Song 5", 0); // between 10 and 4's key
		liste.leggTilEtter(0, 6, "Artist", "Song 6", 0); // no key left after 10: 5 moves on
		liste.leggTilEtter(5, 7, "Artist", "Song 7", 0); // after the last
		// Inserting after index 0 puts each new song straight after song 1, so later insertions
		// come before earlier ones: 1, 6, 5, 4, 2, 3. Index 5 is then song 3, so song 7 goes last.
		assertEquals("1654237", songs(liste));
		liste.avslutt();

		// The same order after reloading through a new Lagring shows that the order survives
		// storage.
		SpillelisteVindu lest = new SpillelisteVindu(new Lagring().nesteVinduDefinisjon());
		lest.start(hv, null, null, new Lagring());
		assertEquals("1654237", songs(lest));
	}

	@Test
	public void storedWindowsAndPlaylistAreReadBack() throws Exception {
		recordStoresInMemory();
		DeviceFactory.setDevice(mock(Device.class, RETURNS_DEEP_STUBS)); // for the windows' commands
		HovedVindu hv = mock(HovedVindu.class);
		Lagring l = new Lagring();
		// the three windows that HovedVindu.init makes on a first start
		SpillelisteVindu liste = new SpillelisteVindu(0);
		liste.start(hv, null, null, l);
		new SoekeVindu(1).start(hv, null, null, l);
		new KategoriVindu(2).start(hv, null, null, l);
		liste.leggTil(11, "Artist", "First", 0);
		liste.leggTil(22, "Artist", "Second", 0);
		liste.settSpillerSang((short) 0);
		liste.avslutt(); // stores the positions
		liste.start(hv, null, null, l); // opened again: the same list and songs
		assertEquals("1122", songs(liste));
		// The position is set to 0 again before storing, so the reloaded list reports index 0 and
		// gives song 22 as the next one.
		liste.settSpillerSang((short) 0);
		liste.avslutt();

		// the next start reads them back as HovedVindu.init does: byte 2 is the type
		Lagring next = new Lagring();
		LagringsEnhet def = next.nesteVinduDefinisjon();
		assertEquals(0, def.data[2]);
		SpillelisteVindu lest = new SpillelisteVindu(def);
		assertEquals(liste.getTittel(), lest.getTittel());
		lest.start(hv, null, null, next);
		assertEquals(0, lest.getSpillerIdx());
		assertEquals(22, lest.getNesteSang()[0]);
		assertTrue(lest.getKommandoer().size() > 0);
		// The number given to a window's constructor is not the type byte. The KategoriVindu built
		// with 2 comes back with 3 in byte 2.
		assertEquals(1, next.nesteVinduDefinisjon().data[2]);
		def = next.nesteVinduDefinisjon();
		assertEquals(3, def.data[2]);
		new KategoriVindu(def).start(hv, null, null, next);
		// After the three definitions there are no more, so null is returned.
		assertNull(next.nesteVinduDefinisjon());
	}
}
