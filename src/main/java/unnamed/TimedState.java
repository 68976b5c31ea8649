package unnamed;

/* Timing and step state */
public final class TimedState {
	long start;
	int step;
	int retries;
	public TimedState() { step = 1; }
}
