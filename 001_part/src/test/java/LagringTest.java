import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The client's stored servers, in MicroEmulator's record stores kept in memory.
 */
public class LagringTest {
	@After
	public void clear() {
		MIDletBridge.setMicroEmulator(null);
	}

	private static void recordStoresInMemory() throws Exception {
		final Map<String, RecordStoreImpl> stores = new HashMap<String, RecordStoreImpl>();
		final RecordStoreManager rsm = mock(RecordStoreManager.class);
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

		Lagring next = new Lagring();
		assertEquals(b.id, next.getForrigeId());
		Server s = next.alltidTilkoble();
		assertEquals("b", s.name);
		assertEquals(b.id, s.id);

		next.registrerTilkobling(-1); // offline
		assertEquals(-1, next.getForrigeId());
	}
}
