/*
 * Drives the crate screen's admin editor panels with the session payloads the server would send,
 * and inspects what goes back out. Replies arrive through updateCrateEditorSession and
 * updateEditorSession. The tests then find text and buttons by rendering the screen, click or type
 * into it, and read the outgoing payloads from Loopback. The checks cover the rising nonce carried
 * by each action, the document digest echoed back, whether a reply replaces or keeps the local
 * draft, how a blank token closes the editor, and the two-click confirmation for a global reset.
 */
package dev.frogs.stellarcrates.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.frogs.stellarcrates.client.network.CrateEditorActionPayload;
import dev.frogs.stellarcrates.client.network.CrateEditorDocumentSummary;
import dev.frogs.stellarcrates.client.network.CrateEditorFieldSummary;
import dev.frogs.stellarcrates.client.network.CrateEditorStatePayload;
import dev.frogs.stellarcrates.client.network.CrateStatePayload;
import dev.frogs.stellarcrates.client.network.DraftSummary;
import dev.frogs.stellarcrates.client.network.OpeningSummary;
import dev.frogs.stellarcrates.client.network.UiEditorActionPayload;
import dev.frogs.stellarcrates.client.network.UiEditorSessionPayload;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.neoforge.network.Loopback;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin editor sessions inside the crate screen: what the server's session replies do to the panel and the draft,
 * and the actions the screen sends back (nonces, digests, revisions, confirmations).
 */
class EditorSessionTest {
    /**
     * Fixed catalog state, used only to construct the screen; none of its values are checked.
     */
    private static final CrateStatePayload CATALOG = new CrateStatePayload(19, "event_horizon", "grand_hotel", "catalog", "",
            "STELLARCRATES", "VIRTUAL REWARD OBSERVATORY", "", "r1", 0L, true, true, "", "", "", "", "", "", 255,
            List.of(), List.of(), List.of(), List.of(), OpeningSummary.EMPTY, DraftSummary.EMPTY);
    /**
     * A fresh screen for each test, so editor state never carries over from one test to the next.
     */
    private StellarCratesScreen screen;

    @BeforeEach
    void openScreen() {
        screen = new StellarCratesScreen(CATALOG);
        Minecraft.getInstance().setScreen(screen);
        // Drops any payloads queued while the screen opened, so sent() sees only what the test
        // itself triggers.
        Loopback.drain();
    }

    @Test
    void crateEditorSavesTheSelectedFieldWithRisingNonces() {
        screen.updateCrateEditorSession(crateSession("T", "crate:a", true, true, "Loaded."));
        click("ID = stellar_crates:a");
        // 257 is the GLFW Enter key code.
        screen.keyPressed(257, 0, 0);
        // crateSession marks the ID field as not editable, so pressing Enter after selecting it
        // sends nothing.
        assertTrue(sent().isEmpty(), "a read-only field cannot be edited");
        click("TITLE = Old");
        type("er");
        screen.keyPressed(257, 0, 0);
        press("REFRESH");
        List<Object> sent = sent();
        // The content is the field key, the U+001F unit separator, then the edited text: "Old"
        // plus the typed "er". The nonces go 1 then 2, and both actions carry the digest that
        // crateSession built from the document id.
        assertEquals(List.of(new CrateEditorActionPayload("T", 1, "set_field", "", "crate:a", "digest-crate:a", "title\u001FOlder"),
                new CrateEditorActionPayload("T", 2, "refresh", "", "crate:a", "digest-crate:a", "")), sent);
    }

    @Test
    void replyWithoutReplaceKeepsTheDraftAndAnotherDocumentDropsTheField() {
        screen.updateCrateEditorSession(crateSession("T", "crate:a", true, true, "Loaded."));
        click("TITLE = Old");
        type("X");
        // This reply is neither accepted nor replacing, and its TITLE value is "Server".
        screen.updateCrateEditorSession(crateSession("T", "crate:a", false, false, "Rejected: stale digest."));
        Map<String, int[]> shown = drawn();
        // The label still reads "Old" rather than "Server", so the unaccepted reply left the draft
        // alone while its message is shown.
        assertTrue(shown.containsKey("Rejected: stale digest.") && shown.containsKey("TITLE = Old"), shown.keySet()::toString);
        press("SAVE FIELD");
        // The typed X survived the rejected reply.
        assertEquals("title\u001FOldX", ((CrateEditorActionPayload) sent().getFirst()).content());
        // A reply for another document, with different fields, clears the selected field.
        screen.updateCrateEditorSession(crateSession("T", "reward:b", true, true, "Loaded the reward."));
        press("SAVE FIELD");
        assertTrue(sent().isEmpty(), "the field of the previous document is no longer selected");
    }

    @Test
    void nonceKeepsRisingWhenTheServerAnswersAClosedSession() {
        screen.updateCrateEditorSession(crateSession("T", "crate:a", true, true, "Loaded."));
        press("REFRESH");
        press("CLOSE EDITOR");
        // Closing hides the field editor at once, before any reply arrives.
        assertFalse(labels().contains("SAVE FIELD"));
        // The close came too soon after the refresh: the server keeps the session and says so.
        screen.updateCrateEditorSession(crateSession("T", "crate:a", false, false, "Please wait a moment."));
        press("REFRESH");
        List<Long> nonces = sent().stream().map(payload -> ((CrateEditorActionPayload) payload).nonce()).toList();
        // The close used nonce 2 even though the server kept the session, so the next refresh uses
        // 3 and no nonce is repeated.
        assertEquals(List.of(1L, 2L, 3L), nonces);
    }

    @Test
    void blankTokenEndsTheCrateEditor() {
        screen.updateCrateEditorSession(crateSession("T", "crate:a", true, true, "Loaded."));
        // An empty token with an otherwise empty state, as a server sends when the session is
        // over.
        screen.updateCrateEditorSession(new CrateEditorStatePayload("", 0L, 0L, "", "", "", "", "", "", "", false, false,
                "Crate editor session expired.", List.of(), List.of()));
        assertFalse(labels().contains("SAVE FIELD"));
        // The message is still drawn after the editor closes, so the user sees why it closed.
        assertTrue(drawn().containsKey("Crate editor session expired."));
    }

    @Test
    void resetAllAsksForASecondClickAndSendsConfirm() {
        screen.updateEditorSession(new UiEditorSessionPayload("U", Long.MAX_VALUE, true, "Live edit mode enabled."));
        press("RESET ALL");
        // The first press only rearms the button under a new label.
        assertTrue(sent().isEmpty());
        press("CONFIRM RESET ALL");
        // The second press sends the reset with scope global and the word CONFIRM; afterwards the
        // button goes back to its first label.
        assertEquals(List.of(new UiEditorActionPayload("U", 0L, 1L, "reset_all", "global", "", "CONFIRM")), sent());
        assertTrue(labels().contains("RESET ALL"));
    }

    private static CrateEditorStatePayload crateSession(String token, String document, boolean accepted, boolean replace,
            String message) {
        // Crate documents get a read-only ID field and an editable TITLE whose value depends on
        // accepted, and any other document gets a single NAME field. Both documents are always
        // listed.
        List<CrateEditorFieldSummary> fields = document.startsWith("crate:")
                ? List.of(new CrateEditorFieldSummary("id", "ID", "text", "stellar_crates:a", false),
                        new CrateEditorFieldSummary("title", "TITLE", "text", accepted ? "Old" : "Server", true))
                : List.of(new CrateEditorFieldSummary("name", "NAME", "text", "Gem", true));
        // The digest is "digest-" plus the document id, which the tests that send actions expect
        // to see echoed back.
        return new CrateEditorStatePayload(token, Long.MAX_VALUE, 1L, "r1", "stellar_crates:a", document, "crate",
                "stellar_crates:a", "digest-" + document, "", accepted, replace, message,
                List.of(new CrateEditorDocumentSummary("crate:a", "crate", "stellar_crates:a", "A", true),
                        new CrateEditorDocumentSummary("reward:b", "reward", "stellar_crates:b", "B", true)), fields);
    }

    /** Every text the screen draws, where it is first drawn. */
    private Map<String, int[]> drawn() {
        // Keeps insertion order, so the key set printed in failure messages reads in drawing
        // order.
        Map<String, int[]> seen = new LinkedHashMap<>();
        // Renders into an off-screen image through a GuiGraphics that records each string's
        // position, with the mouse placed outside the screen.
        screen.render(new GuiGraphics(new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB), 1) {
            @Override
            public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
                // putIfAbsent keeps the first position when the same text is drawn twice.
                seen.putIfAbsent(text, new int[] {x, y});
                return super.drawString(font, text, x, y, argb, shadow);
            }
        }, -1, -1, 0F);
        return seen;
    }

    private void click(String text) {
        int[] at = drawn().get(text);
        // fail throws, so at is never null past this line.
        if (at == null) fail("No text " + text + " in " + drawn().keySet());
        // Two pixels in from where the text starts, so the click lands on it.
        screen.mouseClicked(at[0] + 2, at[1] + 2, 0);
    }

    private void press(String label) {
        // Takes the first child widget whose label matches exactly; fail throws, so orElseGet
        // never returns a value.
        AbstractWidget button = screen.children().stream().filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst().orElseGet(() -> fail("No button " + label + " in " + labels()));
        // Five pixels inside the widget's top-left corner.
        screen.mouseClicked(button.getX() + 5, button.getY() + 5, 0);
    }

    private void type(String text) {
        // Each character goes through charTyped with no modifiers, as it would when typed.
        text.chars().forEach(character -> screen.charTyped((char) character, 0));
    }

    private List<String> labels() {
        return screen.children().stream().map(widget -> widget.getMessage().getString()).toList();
    }

    private static List<Object> sent() {
        // Draining also empties the queue, so each call sees only the payloads sent since the
        // previous one.
        return Loopback.drain().stream().map(sent -> (Object) sent.payload()).toList();
    }
}
