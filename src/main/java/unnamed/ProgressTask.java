/*
 * Turns progress within the current step into an overall percentage for an optional listener, and
 * records errors.
 */
package unnamed;

import app.engine.ads.core.AdSettings;

final class ProgressTask implements ActionListener {
	public ActionListener listener;
	public boolean running;
	public boolean finished;
	public int totalSteps;
	public int currentStep;

	ProgressTask() {
		this.listener = null;
		this.running = false;
		this.finished = false;
	}

	public final void start() {
		this.running = true;
		this.finished = false;
		this.totalSteps = 1;
		this.currentStep = 1;
	}

	/**
	 * With 2 steps, step 2 at 50 gives 50 + 25 = 75; after start there is one step, so n passes
	 * through.
	 */
	public final void onProgress(int n) {
		// overall percentage across all steps
		int percent = ((this.currentStep - 1)
				* 100) / this.totalSteps + n
				/ this.totalSteps;

		// Only 100 in the last step finishes the task.
		if ((this.currentStep >= this.totalSteps)
				&& (n >= 100)) {
			percent = 100;
			this.running = false;
			this.finished = true;
		}

		if (this.listener != null) {
			this.listener.onProgress(percent);
		}

		try {
			Thread.sleep(50L);
			Thread.yield();
		} catch (Exception e) {
		}
	}

	public final void onError(int n) {
		// The error number is stored as a setting before the listener is told.
		AdSettings.setValue("sys.error-nr", "" + n);
		this.running = false;

		if (this.listener != null) {
			this.listener.onError(n);
		}

		FeedLoader.clearContext();
	}
}
