// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

import java.util.Objects;

/** What clicking a text does: an action and its value (e.g. the command to run). */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = Objects.requireNonNull(action);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && e.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    /**
     * Only RUN_COMMAND; the host enum has more actions.
     */
    public enum Action {
        RUN_COMMAND
    }
}
