package unnamed;

/**
 * An inventory entry read by InventoryStore: its purchase status (4 = owned).
 */
final class Achievement {
    private final int status;

    Achievement(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }
}
