package melvotra.scene3d;

/**
 * Times the frames a render surface draws: start() before a frame, stop()
 * after it; keeps a running average of the frame rate.
 */
public class FPSTimer {
	private long d_start = -1;
	private double d_fps = 0;

	public void start() {
		d_start = System.nanoTime();
	}

	public void stop() {
		if (d_start < 0)
			return;
		double secs = Math.max(System.nanoTime() - d_start, 1) / 1e9;
		d_start = -1;
		d_fps = d_fps == 0 ? 1 / secs : 0.9 * d_fps + 0.1 / secs;
	}
}
