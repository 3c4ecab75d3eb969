import java.util.TimerTask;

/**
 *
 * Timer task that hands the counter taken
 * from the controller at creation back
 * to the controller when it fires.
 *
 */
public final class PeriodicTask extends TimerTask {
	private final Controller owner;
	public int counter;

	/**
	 *
	 * @param controller reference to app
	 */
	public PeriodicTask(Controller controller) {
		this.owner = controller;
		// The id is read once here, so every firing reports the same value taken at creation.
		counter = Controller.getTimerId(owner);
	}

	public final void run() {
		Controller.onTimer(owner, counter);
	}
}
