/*
 * Timer task whose run calls utførOppdatering on the HovedVindu it was given.
 */
import java.util.TimerTask;

class Oppdatering extends TimerTask {
	private HovedVindu hv;

	Oppdatering(HovedVindu hv) {
		this.hv = hv;
	}

	public void run() {
		hv.utførOppdatering();
	}
}
