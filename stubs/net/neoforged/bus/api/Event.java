// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.bus.api;

/** Base of every event posted on an {@link IEventBus}. Holds the cancel flag that {@link ICancellableEvent} reads. */
public abstract class Event {
    private boolean canceled;

    protected Event() {
    }

    /** Host plumbing behind {@link ICancellableEvent#isCanceled()}. */
    public boolean isCanceledInternal() {
        return canceled;
    }

    /** Host plumbing behind {@link ICancellableEvent#setCanceled(boolean)}. */
    public void setCanceledInternal(boolean canceled) {
        this.canceled = canceled;
    }
}
