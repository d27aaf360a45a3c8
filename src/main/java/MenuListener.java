/**
 * Declares two no-argument void callbacks that any implementing class must supply.
 */
public interface MenuListener {
	public void onDismiss();
	public void onRefresh();
}
