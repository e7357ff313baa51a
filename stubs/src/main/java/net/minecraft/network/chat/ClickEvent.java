// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    /**
     * Only SUGGEST_COMMAND exists here; Minecraft also has actions such as OPEN_URL and
     * RUN_COMMAND.
     */
    public enum Action { SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    public String getValue() { return value; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClickEvent event && event.action == action && Objects.equals(event.value, value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }
}
