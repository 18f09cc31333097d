package br.com.dalnoren.client;

/**
 * A press becomes a drag only after the pointer moves 4 px from where it started.
 */
final class AbilityDrag {
    record Binding(String abilityId, int index) {}
    private String abilityId = "";
    private double startX;
    private double startY;
    private boolean dragging;

    void start(String id, double x, double y) { abilityId = id; startX = x; startY = y; dragging = false; }
    boolean pending() { return !abilityId.isBlank(); }
    boolean dragging() { return dragging; }
    String abilityId() { return abilityId; }
    void move(double x, double y) {
        // Squared distance compared with 16, i.e. a 4 px radius.
        if (pending() && Math.pow(x - startX, 2) + Math.pow(y - startY, 2) >= 16) dragging = true;
    }
    /**
     * Keyboard pick-up: the card is held as a drag at once, with no pointer travel.
     */
    void pickUp(String id) { abilityId = id; dragging = true; }
    Binding drop(ClientSnapshot snapshot, int page, int slot) {
        // Null unless a drag is under way, a snapshot has arrived and the slot is 0 to 8. The
        // result index is page * 9 + slot, on the page the screen shows.
        if (!dragging || !snapshot.received || slot < 0 || slot >= 9) return null;
        var ability = snapshot.ability(abilityId);
        return AbilityLibrary.bindable(ability) ? new Binding(abilityId, page * 9 + slot) : null;
    }
    void cancel() { abilityId = ""; dragging = false; }
}
