/*
 * Fetches an ad on a worker thread and acts on the result only if it is still the newest request
 * while loading. After a failure it shows the end prompt; otherwise it prepares the ad and then
 * shows the prompt, resetting the elapsed counter in both cases.
 */
package unnamed;

final class RefreshTask implements Runnable
{
    /**
     * Request number; only the task whose index equals AdView.hitCount - 1 may update the view.
     */
    int index;
    
    private final AdView owner;
    
    RefreshTask(final AdView adView) {
        super();
        owner = adView;
    }
    
    public final void run() {
        this.owner.failed = false;
        this.owner.fetchAd();
        if (!AdView.loading) {
            return;
        }
        if (this.index != AdView.hitCount - 1) {
            return;
        }
        synchronized (this.owner) {
            this.owner.showLoading = false;
            if (this.owner.failed) {
                this.owner.showLoading = true;
                this.owner.failed = false;
                this.owner.showEndPrompt();
                this.owner.elapsed = 0;
                return;
            }
        }
        // Preparation runs outside the lock, so the newest-request check is repeated afterwards.
        this.owner.prepareAd();
        synchronized (this.owner) {
            if (!AdView.loading) {
                return;
            }
            if (this.index != AdView.hitCount - 1) {
                return;
            }
        }
        synchronized (this.owner) {
            this.owner.showEndPrompt();
            this.owner.elapsed = 0;
        }
    }
}
