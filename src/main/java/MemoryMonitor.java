/*
 * Free-memory test of the loader: true when less than n bytes are free.
 */
public final class MemoryMonitor {

	public static boolean exceeds(int n) {
		return AppUtils.getFreeMemory() < n;
	}
}
