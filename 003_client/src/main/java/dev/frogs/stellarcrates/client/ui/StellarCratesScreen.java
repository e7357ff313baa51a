/*
 * Draws the crate menu from the latest CrateStatePayload and turns clicks, scrolls and keys into
 * CrateActionPayload, UiEditorActionPayload or CrateEditorActionPayload packets. update and the
 * two editor-session updaters store what arrived and then call rebuild, which clears the widgets
 * and reruns init. init recomputes the layout fields that render and the mouse handlers read, so
 * those fields hold only after init. render calls advanceOpening on every frame to drive the
 * opening strip and its sounds. It also records each built-in text it draws as a Region that a
 * UI-editor click can pick. The single input line serves whichever editor is open, and the crate
 * editor wins when both are.
 */
package dev.frogs.stellarcrates.client.ui;

import dev.frogs.stellarcrates.client.config.ClientPreferences;
import dev.frogs.stellarcrates.client.network.ClaimSummary;
import dev.frogs.stellarcrates.client.network.CrateActionPayload;
import dev.frogs.stellarcrates.client.network.CrateEditorActionPayload;
import dev.frogs.stellarcrates.client.network.CrateEditorDocumentSummary;
import dev.frogs.stellarcrates.client.network.CrateEditorFieldSummary;
import dev.frogs.stellarcrates.client.network.CrateEditorStatePayload;
import dev.frogs.stellarcrates.client.network.CrateStatePayload;
import dev.frogs.stellarcrates.client.network.CrateSummary;
import dev.frogs.stellarcrates.client.network.DraftChoiceSummary;
import dev.frogs.stellarcrates.client.network.DraftSummary;
import dev.frogs.stellarcrates.client.network.HistorySummary;
import dev.frogs.stellarcrates.client.network.OpeningRewardSummary;
import dev.frogs.stellarcrates.client.network.OpeningSummary;
import dev.frogs.stellarcrates.client.network.RewardSummary;
import dev.frogs.stellarcrates.client.network.RiskOptionSummary;
import dev.frogs.stellarcrates.client.network.UiEditorActionPayload;
import dev.frogs.stellarcrates.client.network.UiEditorSessionPayload;
import dev.frogs.stellarcrates.client.sound.ClientSounds;
import dev.frogs.stellarcrates.client.util.ColorTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The StellarCrates main screen. It only shows the server's latest state and sends the actions the
 * server handles; every decision (odds, balances, results) stays on the server.
 */
public final class StellarCratesScreen extends Screen {
    // Permission bits of CrateStatePayload.permissionMask, as the server packs them.
    private static final int PREVIEW = 2, OPEN = 4, BULK = 8, CLAIMS = 16, HISTORY = 32;
    /**
     * These are the colour roles the UI editor offers for a catalog/ scope. uiKeys chooses among
     * this list, CRATE_ROLES and ALL_ROLES by the scope prefix.
     */
    private static final List<String> CATALOG_ROLES = List.of("top", "bottom", "ink", "primary", "secondary",
            "highlight", "muted");
    /**
     * These are the colour roles offered when the scope starts with crate/.
     */
    private static final List<String> CRATE_ROLES = List.of("background_top", "background_bottom", "panel",
            "panel_alt", "primary", "secondary", "highlight", "text", "muted", "success", "danger");
    /**
     * The global scope offers the catalog roles followed by the crate roles, with each shared role
     * listed once.
     */
    private static final List<String> ALL_ROLES = List.of("top", "bottom", "ink", "primary", "secondary",
            "highlight", "muted", "background_top", "background_bottom", "panel", "panel_alt", "text", "success", "danger");
    /**
     * Each of these option keys is a percentage that option() clamps to 25..300 before use.
     */
    private static final List<String> OPTION_KEYS = List.of("animation_speed_percent", "transition_speed_percent",
            "opening_speed_percent");
    /**
     * KINDS and KIND_OPS are indexed by uiKind, and KIND_OPS supplies the operation suffix. For
     * example, uiKind 1 sends set_color or reset_color.
     */
    private static final String[] KINDS = {"TEXT", "COLOR", "OPTION"};
    private static final String[] KIND_OPS = {"text", "color", "option"};
    private static final int MARGIN = 10;
    // Action nonces only have to differ from the previous one, so one counter serves every screen.
    private static long actionNonce = System.currentTimeMillis();

    /**
     * The latest server state. The constructor dereferences it, so it is never null once the
     * screen exists.
     */
    private CrateStatePayload state;
    /**
     * This is the server clock minus the local clock at the moment the state arrived, and
     * serverNow adds it back. For example, server 10000 and local 9500 give 500.
     */
    private long clockOffset;
    /**
     * This can name a crate missing from the current list, in which case crate() returns null and
     * the context panel is skipped.
     */
    private String selectedId;
    /**
     * An empty string means every category is shown.
     */
    private String category = "";
    /**
     * This is the start of the catalog list window. It is kept between frames so the list moves
     * only when catalogViewport needs it to.
     */
    private int listStart;
    /**
     * This is the shared start for the rewards, claims and history lists. update resets it to 0
     * when the view or selection changes.
     */
    private int scroll;
    /**
     * init runs again on every rebuild and resize, and this flag keeps the open sounds and the
     * first fade to the first call.
     */
    private boolean opened;
    private long transitionAt;
    /**
     * This is the ID of a claim whose retry was sent. It stays set until the next state shown on
     * the claims view resolves it.
     */
    private String pendingClaim;
    // Opening sequence: 0 not started, 1 spinning, 2 locked on the winner, 3 revealed.
    private String animatedOpening = "";
    /**
     * openingAt is stamped on the first rendered frame of a sequence. openingStage starts at 3, so
     * nothing animates until beginOpening sets it to 0.
     */
    private long openingAt;
    private int openingStage = 3;
    /**
     * This is the strip position drawn on the last frame. It is reset to -1 so the first spinning
     * frame always differs and ticks.
     */
    private int lastTick = -1;

    // Admin editor sessions, their nonces and the shared input line.
    private UiEditorSessionPayload uiSession;
    /**
     * This is zeroed for each new session token and pre-incremented on every send, so the first
     * action of a session carries 1.
     */
    private long uiNonce;
    private String uiMessage = "";
    /**
     * uiScope 0 is global, 1 is the current catalog theme and 2 is the current crate theme.
     * uiScope() turns the number into the scope string.
     */
    private int uiScope;
    private int uiKind;
    /**
     * This is an index into uiKeys(). selectKey wraps it into range, and readers clamp it again
     * because the key list can change between calls.
     */
    private int uiKey;
    /**
     * This holds the reset operation waiting for its second click, or an empty string.
     */
    private String confirm = "";
    private CrateEditorStatePayload crateSession;
    /**
     * This rises with every crate-editor send and is not reset when a new session starts.
     */
    private long crateNonce;
    private String crateMessage = "";
    /**
     * This picks the success or danger colour for the crate editor's message lines.
     */
    private boolean crateAccepted = true;
    /**
     * An empty path means no field is selected. Typing and SAVE FIELD do nothing in the crate
     * editor until a field is picked.
     */
    private String fieldPath = "";
    /**
     * docStart and fieldStart are scroll offsets for the editor lists. Scrolling only keeps them
     * at 0 or above, and renderCrateEditor clamps them from above.
     */
    private int docStart;
    private int fieldStart;
    private final StringBuilder input = new StringBuilder();
    /**
     * This is cleared and refilled on every frame, so only texts drawn in the latest frame can be
     * picked.
     */
    private final List<Region> regions = new ArrayList<>();

    // Layout, computed in init() and shared by render and input handling.
    private int contentTop;
    private int navWidth;
    private int contentBottom;
    private int contentRight;
    private int listWidth;
    private int rowHeight;
    /**
     * This is the top of the open-button rows. The context panel stretches down to it, and it
     * equals contentBottom when no buttons are placed.
     */
    private int contextBottom;
    /**
     * panelWidth is 0 when no editor is open, and contentRight then reaches the right margin.
     */
    private int panelX;
    private int panelWidth;
    /**
     * These are the Y positions and row counts, in 11-pixel rows, of the crate editor's document
     * and field lists. initCrateEditor sets them, and both render and mouseClicked read them.
     */
    private int docsY;
    private int docsVisible;
    private int fieldsY;
    private int fieldsVisible;

    /**
     * Calls beginOpening so a screen that opens straight onto an opening animates it on the first
     * render.
     */
    public StellarCratesScreen(CrateStatePayload payload) {
        super(Component.literal("StellarCrates"));
        this.state = payload;
        this.clockOffset = payload.serverTime() - System.currentTimeMillis();
        this.selectedId = payload.selectedCrate();
        this.beginOpening();
    }

    /** Replaces the shown state; also called while the settings screen covers this one. */
    public void update(CrateStatePayload payload) {
        // The previous state is kept only to detect a change of view or server-side selection.
        CrateStatePayload previous = this.state;
        this.state = payload;
        this.clockOffset = payload.serverTime() - System.currentTimeMillis();
        // The local selection survives a plain refresh. It is replaced by the server's choice only
        // when the view or the server's selected crate changes, or when the local pick is no
        // longer in the list.
        if (!payload.view().equals(previous.view()) || !payload.selectedCrate().equals(previous.selectedCrate())
                || this.crate(this.selectedId) == null) {
            this.selectedId = payload.selectedCrate();
            this.scroll = 0;
            this.transitionAt = System.currentTimeMillis();
        }
        // This resolves only on a claims-view state. The claim counts as delivered when no
        // unclaimed entry with its ID remains, including when the entry is gone. A status of
        // claimed plays the delivered sound, and any other status plays the error sound.
        if (this.pendingClaim != null && payload.view().equals("claims")) {
            boolean delivered = payload.claims().stream().noneMatch(claim -> claim.id().equals(this.pendingClaim)
                    && !claim.status().equals("claimed"));
            this.play(delivered ? ClientSounds.CLAIM_DELIVERED.get() : ClientSounds.UI_ERROR.get(),
                    ClientPreferences.SoundChannel.UI, 0.8F);
            this.pendingClaim = null;
        }
        // This runs before rebuild so a new opening ID restarts at stage 0, while a refresh that
        // carries the same opening does not replay it.
        this.beginOpening();
        this.rebuild();
    }

    /** A blank token ends the session (or denies it); the message is shown either way. */
    public void updateEditorSession(UiEditorSessionPayload session) {
        // The message is kept even when the token is blank, so render can still show why the
        // session ended.
        this.uiMessage = session.message();
        if (session.token().isBlank()) {
            this.uiSession = null;
        } else {
            // Only a new token resets the nonce and the key choice. A reply for the same session
            // keeps the selected key and any typed input.
            boolean fresh = this.uiSession == null || !this.uiSession.token().equals(session.token());
            this.uiSession = session;
            if (fresh) {
                this.uiNonce = 0L;
                this.selectKey(0);
            }
        }
        this.play(session.accepted() ? ClientSounds.CONFIRM.get() : ClientSounds.UI_ERROR.get(),
                ClientPreferences.SoundChannel.UI, 0.7F);
        this.rebuild();
    }

    /** A reply without replaceDocument keeps the local document and draft and only updates the message. */
    public void updateCrateEditorSession(CrateEditorStatePayload session) {
        this.crateMessage = session.message();
        this.crateAccepted = session.accepted();
        // A blank token drops the session, and a new token starts with no field selected.
        if (session.token().isBlank()) {
            this.crateSession = null;
        } else if (this.crateSession == null || !this.crateSession.token().equals(session.token())) {
            // The nonce keeps rising: a session closed here may still be open on the server (a refused close).
            this.crateSession = session;
            this.fieldPath = "";
        } else if (session.replaceDocument()) {
            // A different document drops the selected field; the same one keeps it for the next edit.
            if (!session.documentKey().equals(this.crateSession.documentKey())) this.fieldPath = "";
            this.crateSession = session;
        }
        this.play(session.accepted() ? ClientSounds.CONFIRM.get() : ClientSounds.UI_ERROR.get(),
                ClientPreferences.SoundChannel.UI, 0.7F);
        this.rebuild();
    }

    /**
     * Runs on first show and on every rebuild or resize. It sets every layout field and adds all
     * widgets, and the view-specific buttons depend on the current state and selection.
     */
    @Override
    protected void init() {
        if (!this.opened) {
            this.opened = true;
            this.transitionAt = System.currentTimeMillis();
            this.play(ClientSounds.SCREEN_OPEN.get(), ClientPreferences.SoundChannel.UI, 0.7F);
            this.play(ClientSounds.resolve(this.state.catalogEnterSound(), ClientSounds.catalogEnter(this.catalogTheme())),
                    ClientPreferences.SoundChannel.MENU, 0.8F);
        }
        // Compact mode shrinks catalog rows from 26 to 16 pixels, and catalogViewport and
        // mouseClicked use the same rowHeight.
        boolean compact = ClientPreferences.compactMode();
        this.rowHeight = compact ? 16 : 26;
        this.contentTop = 50;
        int navY = this.height - 26;
        this.contentBottom = navY - 6;
        // The editor panel takes a third of the width up to 300 pixels. For example, width 960
        // gives 300 and width 600 gives 200.
        this.panelWidth = this.editing() ? Math.min(300, this.width / 3) : 0;
        this.panelX = this.width - MARGIN - this.panelWidth;
        this.contentRight = this.panelWidth > 0 ? this.panelX - 8 : this.width - MARGIN;
        int contentWidth = this.contentRight - MARGIN;

        // Navigation bar: up to six buttons share the width on narrow screens.
        this.navWidth = Math.min(80, (this.width - 2 * MARGIN) / 6 - 4);
        int x = MARGIN;
        // nav returns the next free X, so a button left out for a missing permission leaves no
        // gap.
        x = this.nav(x, navY, "CATALOG", () -> this.send("catalog", this.selectedId, 0));
        if (this.state.allows(CLAIMS)) x = this.nav(x, navY, "CLAIMS", () -> this.send("claims", this.selectedId, 0));
        if (this.state.allows(HISTORY)) x = this.nav(x, navY, "HISTORY", () -> this.send("history", this.selectedId, 0));
        // The category cycle button sits right after the last nav button and shows only when some
        // crate has a non-blank category.
        if (this.state.view().equals("catalog") && !this.categories().isEmpty()) {
            String label = this.category.isEmpty() ? this.t("ALL WORLDS") : this.category.toUpperCase(Locale.ROOT);
            this.addRenderableWidget(Button.builder(Component.literal(label), button -> this.nextCategory())
                    .bounds(x, navY, this.navWidth, 20).build());
        }
        this.addRenderableWidget(Button.builder(Component.literal(this.t("CLOSE")), button -> this.onClose())
                .bounds(this.width - MARGIN - this.navWidth, navY, this.navWidth, 20).build());
        // The settings screen gets this screen so it can come back to it. update keeps working
        // while this screen is covered.
        this.addRenderableWidget(Button.builder(Component.literal(this.t("SETTINGS")), button -> {
            this.play(ClientSounds.UI_SELECT.get(), ClientPreferences.SoundChannel.UI, 0.8F);
            this.minecraft.setScreen(new StellarCratesSettingsScreen(this, this.catalogTheme()));
        }).bounds(this.width - MARGIN - 2 * this.navWidth - 4, navY, this.navWidth, 20).build());

        // View content.
        String view = this.state.view();
        // The list column is two fifths of the content width, clamped to 120..320. For example,
        // 600 gives 240.
        this.listWidth = Math.max(120, Math.min(320, contentWidth * 2 / 5));
        this.contextBottom = this.contentBottom;
        // A pending draft replaces every view's buttons except claims and history, matching
        // draftShown, which render also uses.
        if (this.draftShown()) {
            this.initDraft(contentWidth);
        } else if (view.equals("catalog")) {
            // In the catalog the open buttons sit under the context panel on the right and may
            // include REWARDS. In crate views they sit under the left column.
            this.contextBottom = this.addOpenButtons(MARGIN + this.listWidth + 10, this.contentRight, true);
        } else if (view.equals("crate") || view.equals("detail") || view.equals("opening")) {
            this.contextBottom = this.addOpenButtons(MARGIN, MARGIN + this.listWidth, false);
        } else if (view.equals("claims") && this.state.allows(CLAIMS)) {
            // This uses the same viewport, row height and top as renderClaims, so each RETRY
            // button lines up with its drawn row. Claimed rows get no button.
            UiListViewport viewport = this.viewport(this.state.claims().size(), this.contentTop + 14, 28);
            for (int i = 0; i < viewport.visible(); i++) {
                ClaimSummary claim = this.state.claims().get(viewport.start() + i);
                if (claim.status().equals("claimed")) continue;
                this.addRenderableWidget(Button.builder(Component.literal("RETRY"), button -> {
                    // The claim ID is stored before sending, so the next claims-view state can
                    // play the delivered or error sound.
                    this.pendingClaim = claim.id();
                    this.send("claim", claim.id(), 0);
                }).bounds(this.contentRight - 64, this.contentTop + 14 + i * 28 + 3, 60, 20).build());
            }
        }
        // Only one editor panel is built, and the crate editor wins when both sessions exist.
        if (this.crateSession != null) {
            this.initCrateEditor();
        } else if (this.uiSession != null) {
            this.initUiEditor();
        }
    }

    private int nav(int x, int y, String label, Runnable action) {
        this.addRenderableWidget(Button.builder(Component.literal(this.t(label)), button -> {
            this.play(ClientSounds.TAB.get(), ClientPreferences.SoundChannel.UI, 0.7F);
            action.run();
        }).bounds(x, y, this.navWidth, 20).build());
        return x + this.navWidth + 4;
    }

    /** OPEN 1 / OPEN 5 / server-wide (and REWARDS in the catalog) on the bottom row, risk lanes above; returns the space left on top. */
    private int addOpenButtons(int left, int right, boolean rewards) {
        // With no selected crate there are no buttons, and the context panel keeps the full
        // height.
        CrateSummary crate = this.crate(this.selectedId);
        if (crate == null) return this.contentBottom;
        List<Action> row = new ArrayList<>();
        if (this.state.allows(OPEN)) {
            row.add(new Action(this.t("OPEN 1"), () -> this.send("open", crate.id(), 1)));
            if (this.state.allows(BULK)) row.add(new Action(this.t("OPEN 5"), () -> this.send("open", crate.id(), 5)));
            // The server-wide button appears only while the crate reports a positive server-wide
            // balance.
            if (crate.serverAllBalance() > 0) {
                row.add(new Action("SERVER-WIDE (" + crate.serverAllBalance() + ")",
                        () -> this.send("server_all", crate.id(), 1)));
            }
        }
        if (rewards && this.state.allows(PREVIEW)) row.add(new Action("REWARDS", () -> this.send("crate", crate.id(), 0)));
        // If no permission allows a button, the space stays with the context panel.
        if (row.isEmpty()) return this.contentBottom;
        int y = this.contentBottom - 20;
        this.placeRow(row, left, right, y);
        // Risk lanes take a second row 24 pixels above the first, and only players allowed to open
        // see them.
        if (this.state.allows(OPEN) && crate.features().riskEnabled() && !crate.features().riskOptions().isEmpty()) {
            List<Action> lanes = new ArrayList<>();
            for (RiskOptionSummary option : crate.features().riskOptions()) {
                // The target packs the crate ID and lane ID as crateId|optionId.
                lanes.add(new Action(option.label() + " " + option.cost(),
                        () -> this.send("open_risk", crate.id() + "|" + option.id(), 1)));
            }
            y -= 24;
            this.placeRow(lanes, left, right, y);
        }
        // This leaves a 6-pixel gap above the top row. For example, contentBottom 400 with lanes
        // gives rows at 380 and 356 and returns 350.
        return y - 6;
    }

    /**
     * Splits the span into equal widths with 4-pixel gaps. For example, 300 pixels and 3 actions
     * give (300 - 8) / 3 = 97 pixels each. Callers pass only non-empty lists.
     */
    private void placeRow(List<Action> actions, int left, int right, int y) {
        int width = (right - left - 4 * (actions.size() - 1)) / actions.size();
        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);
            this.addRenderableWidget(Button.builder(Component.literal(action.label()), button -> {
                this.play(ClientSounds.CONFIRM.get(), ClientPreferences.SoundChannel.UI, 0.8F);
                // run() returns the stored Runnable, and the second run() performs the action
                // after the confirm sound.
                action.run().run();
            }).bounds(left + i * (width + 4), y, width, 20).build());
        }
    }

    /**
     * draftShown requires a pending draft, and pending requires at least one choice, so count is
     * never 0 here. Card widths use the same formula as renderDraft, so the PICK buttons sit under
     * their cards. For example, 600 pixels and 3 choices give 194.
     */
    private void initDraft(int contentWidth) {
        DraftSummary draft = this.state.draft();
        int count = draft.choices().size();
        int cardWidth = (contentWidth - 8 * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            DraftChoiceSummary choice = draft.choices().get(i);
            this.addRenderableWidget(Button.builder(Component.literal("PICK"), button -> {
                this.play(ClientSounds.CONFIRM.get(), ClientPreferences.SoundChannel.UI, 0.8F);
                // Sends the choice's own index, not its position in the list, because that is what
                // draft_pick expects.
                this.send("draft_pick", draft.openingId(), choice.index());
            }).bounds(MARGIN + i * (cardWidth + 8) + 8, this.contentBottom - 50, cardWidth - 16, 20).build());
        }
        // The reroll button is shown only while rerolls remain, and its label counts them. For
        // example, 1 used of 3 shows 2 left.
        if (draft.rerollsUsed() < draft.rerolls()) {
            this.addRenderableWidget(Button.builder(Component.literal("REROLL  " + draft.rerollCost() + " "
                    + this.shortId(draft.rerollCredit()) + "  (" + (draft.rerolls() - draft.rerollsUsed()) + " left)"),
                    button -> this.send("draft_reroll", draft.openingId(), 0))
                    .bounds(MARGIN, this.contentBottom - 20, Math.min(300, contentWidth), 20).build());
        }
    }

    /**
     * Lays out the UI editor: scope, kind and key pickers, then SET and RESET for the current key,
     * then the two confirmed resets. The Y offsets leave room for the key name, override line and
     * input box that renderUiEditor draws between them.
     */
    private void initUiEditor() {
        int x = this.panelX + 8, w = this.panelWidth - 16, y = this.contentTop + 48;
        this.editorButton("SCOPE: " + this.uiScope(), x, y, w, () -> {
            // Scope and kind each cycle 0, 1, 2 and back to 0. Either change reloads the key list,
            // so the key is reselected from index 0.
            this.uiScope = (this.uiScope + 1) % 3;
            this.selectKey(0);
        });
        this.editorButton("KIND: " + KINDS[this.uiKind], x, y + 24, w, () -> {
            this.uiKind = (this.uiKind + 1) % 3;
            this.selectKey(0);
        });
        this.editorButton("<", x, y + 48, 20, () -> this.selectKey(this.uiKey - 1));
        this.editorButton(">", x + w - 20, y + 48, 20, () -> this.selectKey(this.uiKey + 1));
        String op = KIND_OPS[this.uiKind];
        int half = (w - 4) / 2;
        // SET sends the whole input line, while RESET sends an empty value for the current key and
        // kind.
        this.editorButton("SET", x, y + 110, half, () -> this.sendUi("set_" + op, this.input.toString()));
        this.editorButton("RESET", x + half + 4, y + 110, half, () -> this.sendUi("reset_" + op, ""));
        this.editorButton(this.confirm.equals("reset_scope") ? "CONFIRM SCOPE RESET" : "RESET SCOPE",
                x, y + 134, half, () -> this.confirmed("reset_scope"));
        this.editorButton(this.confirm.equals("reset_all") ? "CONFIRM RESET ALL" : "RESET ALL",
                x + half + 4, y + 134, half, () -> this.confirmed("reset_all"));
    }

    /**
     * Splits the height below the header into document and field lists of 11-pixel rows, with at
     * least 2 rows each. For example, contentTop 50 and contentBottom 400 give available 218,
     * docsVisible 9, fieldsY 223 and fieldsVisible 9.
     */
    private void initCrateEditor() {
        int x = this.panelX + 8, w = this.panelWidth - 16;
        int available = this.contentBottom - (this.contentTop + 60) - 72;
        this.docsY = this.contentTop + 60;
        this.docsVisible = Math.max(2, available / 2 / 11);
        this.fieldsY = this.docsY + this.docsVisible * 11 + 14;
        this.fieldsVisible = Math.max(2, (this.contentBottom - 72 - this.fieldsY) / 11);
        int half = (w - 4) / 2;
        // The two button rows sit at 44 and 20 pixels above contentBottom, and renderCrateEditor
        // puts the input box at 66.
        int y = this.contentBottom - 44;
        this.editorButton("SAVE FIELD", x, y, half, () -> {
            if (!this.fieldPath.isEmpty()) {
                this.sendCrateEditor("set_field", this.crateSession.documentKey(), this.fieldPath + '\u001F' + this.input);
            }
        });
        this.editorButton("SELECT CRATE", x + half + 4, y, half, () -> this.sendCrateEditor("select_crate", this.crateSession.documentKey(), ""));
        this.editorButton("REFRESH", x, y + 24, half, () -> this.sendCrateEditor("refresh", this.crateSession.documentKey(), ""));
        this.editorButton("CLOSE EDITOR", x + half + 4, y + 24, half, () -> {
            this.sendCrateEditor("close", this.crateSession.documentKey(), "");
            // The local session is dropped without waiting for the reply. A later reply with a new
            // token would open it again.
            this.crateSession = null;
        });
    }

    /**
     * Every editor button rebuilds after its action, so labels such as SCOPE, KIND and the CONFIRM
     * variants show the new state.
     */
    private void editorButton(String label, int x, int y, int w, Runnable action) {
        this.addRenderableWidget(Button.builder(Component.literal(label), button -> {
            this.play(ClientSounds.UI_SELECT.get(), ClientPreferences.SoundChannel.UI, 0.7F);
            action.run();
            this.rebuild();
        }).bounds(x, y, w, 20).build());
    }

    private void confirmed(String operation) {
        // Destructive resets take a second click; the server requires the value CONFIRM.
        if (this.confirm.equals(operation)) {
            this.sendUi(operation, "CONFIRM");
            this.confirm = "";
        } else {
            // A first click on the other reset replaces the pending one instead of sending
            // anything.
            this.confirm = operation;
        }
    }

    /**
     * Wraps the index with floorMod, so -1 with 5 keys becomes 4. It clears the pending confirm
     * and the input, then pre-fills the input with the key's current value: its text override or
     * the raw key, its colour as hex with white as default, or its option with 100 as default.
     */
    private void selectKey(int index) {
        List<String> keys = this.uiKeys();
        this.uiKey = keys.isEmpty() ? 0 : Math.floorMod(index, keys.size());
        this.confirm = "";
        this.input.setLength(0);
        if (keys.isEmpty()) return;
        String scope = this.uiScope(), key = keys.get(this.uiKey);
        switch (this.uiKind) {
            case 0 -> {
                String override = ServerUiCustomization.textOverride(scope, key);
                this.input.append(override.isEmpty() ? key : override);
            }
            case 1 -> this.input.append(ServerUiCustomization.hex(ServerUiCustomization.color(scope, key, 0xFFFFFFFF)));
            default -> this.input.append(ServerUiCustomization.option(scope, key, 100));
        }
    }

    /**
     * Turns the numeric scope into the string the server stores overrides under, using the theme
     * that is current right now.
     */
    private String uiScope() {
        return switch (this.uiScope) {
            case 1 -> "catalog/" + this.catalogTheme().id();
            case 2 -> "crate/" + this.crateTheme().id();
            default -> "global";
        };
    }

    /**
     * Text keys come from ServerUiCustomization for the scope, colour keys from the role list
     * matching the scope prefix, and option keys are the same in every scope.
     */
    private List<String> uiKeys() {
        String scope = this.uiScope();
        return switch (this.uiKind) {
            case 0 -> ServerUiCustomization.seededText(scope);
            case 1 -> scope.startsWith("catalog/") ? CATALOG_ROLES : scope.startsWith("crate/") ? CRATE_ROLES : ALL_ROLES;
            default -> OPTION_KEYS;
        };
    }

    private void sendUi(String operation, String value) {
        List<String> keys = this.uiKeys();
        if (this.uiSession == null) return;
        // Scope-wide resets carry no key. Any other operation uses the selected key clamped to the
        // current list size.
        String key = operation.equals("reset_scope") || operation.equals("reset_all") || keys.isEmpty() ? ""
                : keys.get(Math.min(this.uiKey, keys.size() - 1));
        // Each action carries the session token, the customization revision known here and a fresh
        // nonce.
        PacketDistributor.sendToServer(new UiEditorActionPayload(this.uiSession.token(),
                ServerUiCustomization.revision(), ++this.uiNonce, operation, this.uiScope(), key, value));
    }

    /**
     * Sends nothing without a session. Every action carries the selected crate and the digest of
     * the document the session last sent.
     */
    private void sendCrateEditor(String operation, String documentKey, String content) {
        if (this.crateSession == null) return;
        PacketDistributor.sendToServer(new CrateEditorActionPayload(this.crateSession.token(), ++this.crateNonce,
                operation, this.selectedId, documentKey, this.crateSession.digest(), content));
    }

    private void send(String action, String target, int amount) {
        // A null target becomes an empty string. The static counter is pre-incremented, so two
        // screens never send the same nonce in a row.
        PacketDistributor.sendToServer(new CrateActionPayload(action, target == null ? "" : target, amount, ++actionNonce));
    }

    private void rebuild() {
        // Before the screen is shown there is nothing to rebuild, and init will run on first show
        // anyway.
        if (this.minecraft == null) return;
        this.clearWidgets();
        this.init();
    }

    @Override
    public void onClose() {
        // The crate session is closed along with the screen, but the UI-editor session is left to
        // the server.
        this.send("close", "", 0);
        if (this.crateSession != null) this.sendCrateEditor("close", this.crateSession.documentKey(), "");
        this.play(ClientSounds.SCREEN_CLOSE.get(), ClientPreferences.SoundChannel.UI, 0.7F);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons inside the editor panel still work.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int mx = (int) mouseX, my = (int) mouseY;
        // Clicks anywhere in the panel's columns are consumed. The row is docStart plus
        // floorDiv(my - docsY, 11). For example, docsY 110, my 135 and docStart 3 give document 5.
        if (this.crateSession != null && mx >= this.panelX && mx < this.panelX + this.panelWidth) {
            int doc = this.docStart + Math.floorDiv(my - this.docsY, 11);
            int field = this.fieldStart + Math.floorDiv(my - this.fieldsY, 11);
            List<CrateEditorDocumentSummary> documents = this.crateSession.documents();
            List<CrateEditorFieldSummary> fields = this.crateSession.fields();
            // A document click asks the server to load it. A field click only selects editable
            // fields and copies their value into the input line.
            if (my >= this.docsY && my < this.docsY + this.docsVisible * 11 && doc < documents.size()) {
                this.sendCrateEditor("load", documents.get(doc).key(), "");
            } else if (my >= this.fieldsY && my < this.fieldsY + this.fieldsVisible * 11 && field < fields.size()
                    && fields.get(field).editable()) {
                this.fieldPath = fields.get(field).path();
                this.input.setLength(0);
                this.input.append(fields.get(field).value());
            }
            return true;
        }
        // In UI edit mode a left click on a built-in text picks it; right click keeps navigating.
        if (this.uiSession != null && button == 0) {
            for (Region region : this.regions) {
                if (mx >= region.x() && mx < region.x() + region.w() && my >= region.y() && my < region.y() + 10) {
                    // Picking a text moves the editor to the region's scope and to the text kind.
                    // indexOf gives -1 for an unknown text, so max(0, ...) falls back to the first
                    // key.
                    this.uiScope = region.scope().equals("global") ? 0 : region.scope().startsWith("catalog/") ? 1 : 2;
                    this.uiKind = 0;
                    this.selectKey(Math.max(0, ServerUiCustomization.seededText(region.scope()).indexOf(region.raw())));
                    this.rebuild();
                    return true;
                }
            }
        }
        if (this.state.view().equals("catalog") && !this.draftShown()) {
            List<CrateSummary> crates = this.visibleCrates();
            int top = this.contentTop + 14;
            UiListViewport viewport = this.catalogViewport();
            // The row index goes through the same viewport render uses, so a click hits the row
            // drawn under the pointer.
            int row = Math.floorDiv(my - top, this.rowHeight);
            if (mx >= MARGIN && mx < MARGIN + this.listWidth && row >= 0 && row < viewport.visible()) {
                CrateSummary crate = crates.get(viewport.start() + row);
                // With the crate editor open, a left click also asks the server to switch the
                // editor to that crate. Otherwise a click on the selected row opens it, and a
                // click on any other row only selects.
                if (this.crateSession != null && button == 0) {
                    this.select(crate.id());
                    this.sendCrateEditor("select_crate", this.crateSession.documentKey(), "");
                } else if (crate.id().equals(this.selectedId)) {
                    this.send("crate", crate.id(), 0);
                } else {
                    this.select(crate.id());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up moves one step back and wheel down one step forward.
        int step = scrollY > 0 ? -1 : 1;
        if (this.crateSession != null && mouseX >= this.panelX) {
            // The list is chosen by which side of fieldsY the pointer is on. Only the lower bound
            // is applied here.
            if (mouseY < this.fieldsY) this.docStart = Math.max(0, this.docStart + step);
            else this.fieldStart = Math.max(0, this.fieldStart + step);
        } else if (this.state.view().equals("catalog")) {
            // In the catalog the wheel moves the selection, and the list window follows it.
            this.moveSelection(step);
        } else {
            this.scroll = Math.max(0, this.scroll + step);
            // The rebuild moves the RETRY buttons to match the new scroll.
            this.rebuild();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Typing is active in the UI editor, or in the crate editor once a field is selected.
        boolean typing = this.uiSession != null || (this.crateSession != null && !this.fieldPath.isEmpty());
        // Key code 259 deletes the last input character only while typing, and it is consumed even
        // when the input is empty.
        if (typing && keyCode == 259) {
            if (!this.input.isEmpty()) this.input.setLength(this.input.length() - 1);
            return true;
        }
        // Key codes 257 and 335 submit in priority order: a selected crate field, then the UI
        // editor if no crate session is open, then opening the selected catalog crate.
        if (keyCode == 257 || keyCode == 335) {
            if (this.crateSession != null && !this.fieldPath.isEmpty()) {
                this.sendCrateEditor("set_field", this.crateSession.documentKey(), this.fieldPath + '\u001F' + this.input);
            } else if (this.uiSession != null && this.crateSession == null) {
                this.sendUi("set_" + KIND_OPS[this.uiKind], this.input.toString());
            } else if (this.state.view().equals("catalog") && !this.selectedId.isEmpty()) {
                this.send("crate", this.selectedId, 0);
            }
            return true;
        }
        // In the catalog, key 264 moves the selection forward and 265 back.
        if (this.state.view().equals("catalog") && (keyCode == 264 || keyCode == 265)) {
            this.moveSelection(keyCode == 264 ? 1 : -1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Typed characters go to the editor input line. */
    @Override
    public boolean charTyped(char character, int modifiers) {
        // Returning false outside typing lets the screen's other listeners handle the character.
        if (this.uiSession == null && (this.crateSession == null || this.fieldPath.isEmpty())) return false;
        // The server keeps UI texts up to 400 characters and crate field values up to 32768.
        int limit = this.crateSession != null ? 32_768 : 400;
        // Characters below space and 127 are dropped, and anything past the limit is ignored.
        if (character >= ' ' && character != 127 && this.input.length() < limit) this.input.append(character);
        return true;
    }

    /**
     * The step is clamped, not wrapped. With no current match, index -1 plus a step of 1 selects
     * the first crate, and -1 minus 1 is clamped to 0.
     */
    private void moveSelection(int step) {
        List<CrateSummary> crates = this.visibleCrates();
        if (crates.isEmpty()) return;
        int index = Math.max(0, Math.min(crates.size() - 1, this.selectedIndex(crates) + step));
        this.select(crates.get(index).id());
    }

    /**
     * Reselecting the same crate does nothing, so there is no repeated sound or rebuild.
     */
    private void select(String id) {
        if (id.equals(this.selectedId)) return;
        this.selectedId = id;
        this.play(ClientSounds.resolve(this.state.catalogSelectSound(), ClientSounds.catalogSelect(this.catalogTheme())),
                ClientPreferences.SoundChannel.MENU, 0.7F);
        this.rebuild();
    }

    private void nextCategory() {
        List<String> categories = this.categories();
        // indexOf gives -1 for the empty category, so the cycle goes from all to the first
        // category and from the last back to all.
        int index = categories.indexOf(this.category) + 1;
        this.category = index >= categories.size() ? "" : categories.get(index);
        List<CrateSummary> crates = this.visibleCrates();
        // If the selected crate is hidden by the new filter, the first visible crate becomes
        // selected.
        if (!crates.isEmpty() && this.selectedIndex(crates) < 0) this.selectedId = crates.getFirst().id();
        this.play(ClientSounds.TAB.get(), ClientPreferences.SoundChannel.UI, 0.7F);
        this.rebuild();
    }

    // ---------------------------------------------------------------- opening sequence

    private void beginOpening() {
        // Starts a sequence only on the opening view with a new opening ID, so a refresh of the
        // same opening does not replay it.
        OpeningSummary opening = this.state.opening();
        if (!this.state.view().equals("opening") || opening.openingId().isBlank()
                || opening.openingId().equals(this.animatedOpening)) return;
        this.animatedOpening = opening.openingId();
        this.openingStage = 0;
    }

    /** Runs from render, so the sequence (and its sounds) follows what is on screen. */
    private void advanceOpening() {
        if (this.openingStage == 3) return;
        // Leaving the opening view ends the sequence without the reveal sounds.
        if (!this.state.view().equals("opening")) {
            this.openingStage = 3;
            return;
        }
        if (this.openingStage == 0) {
            // The clock starts on the first rendered frame, not when the state arrived.
            this.openingAt = System.currentTimeMillis();
            this.lastTick = -1;
            // Reduced motion, or the server's animation switch, settles the reward immediately.
            if (ClientPreferences.reducedMotion() || !this.state.animations()) {
                this.openingStage = 3;
                this.reveal();
                return;
            }
            this.openingStage = 1;
            // Ceremonies use the server's catalog opening sound with a theme fallback, and
            // otherwise the crate theme's sound.
            this.play(this.ceremony() ? ClientSounds.resolve(this.state.openingSound(),
                    ClientSounds.catalogOpening(this.catalogTheme())) : ClientSounds.opening(this.crateTheme()),
                    ClientPreferences.SoundChannel.OPENING, 0.9F);
        }
        long elapsed = System.currentTimeMillis() - this.openingAt;
        if (this.openingStage == 1 && elapsed >= this.spinMillis()) {
            this.openingStage = 2;
            this.play(ClientSounds.WINNER_LOCK.get(), ClientPreferences.SoundChannel.OPENING, 0.8F);
            this.play(this.ceremony() ? ClientSounds.resolve(this.state.lockSound(),
                    ClientSounds.catalogLock(this.catalogTheme())) : ClientSounds.lock(this.crateTheme()),
                    ClientPreferences.SoundChannel.OPENING, 0.9F);
        }
        // The lock lasts 30% of the spin. For example, at speed 100 the spin ends at 2200 ms and
        // the reveal comes at 2860 ms.
        if (this.openingStage == 2 && elapsed >= this.spinMillis() * 13 / 10) {
            this.openingStage = 3;
            this.reveal();
        }
    }

    private void reveal() {
        this.play(ClientSounds.REWARD_REVEAL.get(), ClientPreferences.SoundChannel.OPENING, 0.8F);
        this.play(this.ceremony() ? ClientSounds.resolve(this.state.revealSound(),
                ClientSounds.catalogReveal(this.catalogTheme())) : ClientSounds.reveal(this.crateTheme()),
                ClientPreferences.SoundChannel.OPENING, 0.9F);
        // The rarity cue plays only when the player has rarity cues turned on.
        if (ClientPreferences.rarityCues()) {
            this.play(ClientSounds.resolve(this.state.raritySound(), ClientSounds.rarity(this.state.opening().rarity())),
                    ClientPreferences.SoundChannel.RARITY, 1.0F);
        }
    }

    /**
     * Because option clamps the speed to 25..300, the spin runs from 8800 ms down to 733 ms.
     */
    private long spinMillis() {
        return 2200L * 100L / this.option("opening_speed_percent");
    }

    /** The main-menu opening overlay; the origami theme never gets one. */
    private boolean ceremony() {
        return ClientPreferences.openingCeremonies() && this.catalogTheme() != CatalogTheme.ORIGAMI_ATELIER;
    }

    // ---------------------------------------------------------------- render

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The opening is advanced before drawing, so renderOpening sees this frame's stage.
        this.regions.clear();
        this.advanceOpening();
        Look look = this.look();
        CratePainter.gradient(g, 0, 0, this.width, this.height, look.top(), look.bottom());
        CratePainter.grid(g, 0, 0, this.width, this.height, 32, CratePainter.alpha(look.primary(), 14));

        // Header: title, subtitle, status message, theme.
        g.drawString(this.font, this.t(ColorTranslator.plainText(this.state.title())), MARGIN, 10, look.highlight(), true);
        // A region keeps the raw text, not the override drawn from t, so a picked region maps back
        // to a seeded key.
        this.region(ColorTranslator.plainText(this.state.title()), MARGIN, 10);
        String subtitle = ColorTranslator.plainText(this.state.subtitle());
        g.drawString(this.font, this.t(subtitle), MARGIN, 21, look.muted(), false);
        this.region(subtitle, MARGIN, 21);
        this.rich(g, this.state.message(), MARGIN, 33, this.width - 2 * MARGIN, look.text());
        String themeLabel = this.catalogView() ? this.catalogTheme().label() : this.crateTheme().label();
        String tagline = this.catalogView() ? this.catalogTheme().tagline() : this.crateTheme().tagline();
        g.drawString(this.font, themeLabel, this.width - MARGIN - this.font.width(themeLabel), 10, look.primary(), false);
        g.drawString(this.font, tagline, this.width - MARGIN - this.font.width(tagline), 21, look.muted(), false);
        // Theme regions use the built-in label and tagline as raw text and the drawn strings'
        // widths for position.
        this.region(this.catalogView() ? this.catalogTheme().builtInLabel() : this.crateTheme().builtInLabel(),
                this.width - MARGIN - this.font.width(themeLabel), 10);
        this.region(this.catalogView() ? this.catalogTheme().builtInTagline() : this.crateTheme().builtInTagline(),
                this.width - MARGIN - this.font.width(tagline), 21);
        CratePainter.line(g, MARGIN, this.contentTop - 4, this.width - MARGIN, this.contentTop - 4,
                CratePainter.alpha(look.primary(), 90));

        String view = this.state.view();
        // The draft replaces the view the same way draftShown does in init, so the drawing and the
        // PICK buttons agree.
        if (this.draftShown()) this.renderDraft(g, look);
        else if (view.equals("catalog")) this.renderCatalog(g, look);
        else if (view.equals("claims")) this.renderClaims(g, look);
        else if (view.equals("history")) this.renderHistory(g, look);
        else if (view.equals("opening")) this.renderOpening(g, look);
        else this.renderCrate(g, look);

        if (this.crateSession != null) this.renderCrateEditor(g, look);
        else if (this.uiSession != null) this.renderUiEditor(g, look);
        else if (!this.uiMessage.isEmpty() || !this.crateMessage.isEmpty()) {
            String ended = this.crateMessage.isEmpty() ? this.uiMessage : this.crateMessage;
            g.drawString(this.font, this.fit(ended, this.width - 2 * MARGIN), MARGIN, this.contentBottom - 9, look.danger(), false);
        }
        // Widgets are drawn after the custom content so buttons sit on top, and the fade covers
        // them too.
        super.render(g, mouseX, mouseY, partialTick);

        // A short fade after each view change.
        long transition = 180L * 100L / this.option("transition_speed_percent");
        long since = System.currentTimeMillis() - this.transitionAt;
        if (ClientPreferences.screenTransitions() && !ClientPreferences.reducedMotion() && this.state.animations()
                && since < transition) {
            g.fill(0, this.contentTop, this.width, this.contentBottom,
                    CratePainter.alpha(look.bottom(), (int) (200 * (transition - since) / transition)));
        }
    }

    private void renderCatalog(GuiGraphics g, Look look) {
        List<CrateSummary> crates = this.visibleCrates();
        int top = this.contentTop + 14;
        this.label(g, "CRATES", MARGIN, this.contentTop, look.muted());
        UiListViewport viewport = this.catalogViewport();
        for (int i = 0; i < viewport.visible(); i++) {
            CrateSummary crate = crates.get(viewport.start() + i);
            int y = top + i * this.rowHeight;
            boolean selected = crate.id().equals(this.selectedId);
            // The selected row's alpha swings by up to 30 around 90, and the swing is faster at a
            // higher animation speed.
            int pulse = selected && this.state.animations() && !ClientPreferences.reducedMotion()
                    ? (int) (30 * Math.sin(System.currentTimeMillis() * this.option("animation_speed_percent") / 30000.0)) : 0;
            CratePainter.rounded(g, MARGIN, y, this.listWidth, this.rowHeight - 2, 3,
                    selected ? CratePainter.alpha(look.primary(), 90 + pulse) : look.panel());
            if (selected) CratePainter.bracket(g, MARGIN, y, this.listWidth, this.rowHeight - 2, 6, look.highlight());
            int textX = MARGIN + 6;
            // Outside compact mode a theme hexagon takes the left edge and the text moves 22
            // pixels right.
            if (!ClientPreferences.compactMode()) {
                CratePainter.hex(g, MARGIN + 14, y + 12, 8, CrateTheme.from(crate.theme()).palette().primary());
                textX = MARGIN + 28;
            }
            this.rich(g, crate.title(), textX, y + 3, this.listWidth - (textX - MARGIN) - 50, look.text());
            String cost = crate.cost() + " " + this.shortId(crate.creditId());
            // The cost turns to the success colour only when the balance covers it.
            g.drawString(this.font, cost, MARGIN + this.listWidth - 4 - this.font.width(cost), y + 3,
                    crate.balance() >= crate.cost() ? look.success() : look.muted(), false);
            if (!ClientPreferences.compactMode()) {
                g.drawString(this.font, this.fit(crate.category().toUpperCase(Locale.ROOT) + "  "
                        + (crate.available() ? "" : "LOCKED"), this.listWidth - 40), textX, y + 14, look.muted(), false);
            }
        }
        if (crates.isEmpty()) g.drawString(this.font, "No crates are available.", MARGIN, top, look.muted(), false);
        CrateSummary crate = this.crate(this.selectedId);
        if (crate != null) this.renderContext(g, look, crate, MARGIN + this.listWidth + 10, this.contentRight);
    }

    /** The crate context panel: description, pity, stats and featured reward bands. */
    private void renderContext(GuiGraphics g, Look look, CrateSummary crate, int left, int right) {
        int top = this.contentTop;
        boolean pity = crate.pityTarget() > 0;
        int height = Math.max(UiLayout.minimumContextHeight(pity), this.contextBottom - top);
        UiLayout.ContextSections bands = UiLayout.context(top, height, pity);
        CratePainter.rounded(g, left, top, right - left, height, 4, look.panel());
        CratePainter.border(g, left, top, right - left, height, CratePainter.alpha(look.primary(), 120));
        int x = left + 10, w = right - left - 20;
        this.rich(g, crate.title(), x, top + 8, w, look.highlight());
        CrateTheme theme = CrateTheme.from(crate.theme());
        g.drawString(this.font, this.fit(theme.label() + " - " + theme.tagline(), w), x, top + 21, look.muted(), false);
        List<String> lines = this.wrap(ColorTranslator.plainText(crate.description()), w, bands.descriptionLines());
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(this.font, lines.get(i), x, bands.descriptionTop() + i * 11, look.text(), false);
        }
        if (pity) {
            g.drawString(this.font, "PITY " + crate.pity() + " / " + crate.pityTarget(), x, bands.pityY(), look.muted(), false);
            // pity is true only when pityTarget is positive, so the division here is safe. The bar
            // starts 100 pixels in.
            CratePainter.progress(g, x + 100, bands.pityY() + 1, w - 100, 6,
                    crate.pity() / (double) crate.pityTarget(), look.alt(), look.secondary());
        }
        // Balance, cost and status share three equal columns across the panel width.
        int column = w / 3;
        this.label(g, "BALANCE", x, bands.statsY(), look.muted());
        this.label(g, "COST", x + column, bands.statsY(), look.muted());
        this.label(g, "STATUS", x + 2 * column, bands.statsY(), look.muted());
        g.drawString(this.font, this.fit(crate.balance() + " " + this.shortId(crate.creditId()), column - 4), x,
                bands.statsY() + 12, look.text(), false);
        g.drawString(this.font, String.valueOf(crate.cost()), x + column, bands.statsY() + 12, look.text(), false);
        // A locked crate shows LOCKED. Otherwise a secondsRemaining of 0 or more counts down, and
        // a negative value shows AVAILABLE.
        String status = !crate.available() ? "LOCKED" : crate.secondsRemaining() >= 0
                ? "ENDS IN " + this.duration(crate.secondsRemaining() * 1000L) : "AVAILABLE";
        g.drawString(this.font, this.fit(status, column), x + 2 * column, bands.statsY() + 12,
                crate.available() ? look.success() : look.danger(), false);
        // Optional facts share one trimmed line: stock when it is 0 or more, upgrade level and XP,
        // fortune balance and draft size.
        List<String> extra = new ArrayList<>();
        if (crate.stock() >= 0) extra.add("STOCK " + crate.stock());
        if (crate.upgradeEnabled()) {
            extra.add("LV " + crate.upgradeLevel() + " " + ColorTranslator.plainText(crate.upgradeTitle())
                    + (crate.upgradeNextXp() > 0 ? " (" + crate.upgradeXp() + "/" + crate.upgradeNextXp() + " XP)" : ""));
        }
        if (crate.features().fortuneEnabled()) extra.add("FORTUNE " + crate.features().fortuneBalance());
        if (crate.features().draftEnabled()) extra.add("DRAFT OF " + crate.features().draftChoices());
        g.drawString(this.font, this.fit(String.join("  ", extra), w), x, bands.statsY() + 24, look.muted(), false);
        this.label(g, "FEATURED REWARD", x, bands.featuredY(), look.muted());
        this.rich(g, crate.featured(), x, bands.featuredY() + 13, w, look.highlight());
    }

    private void renderCrate(GuiGraphics g, Look look) {
        CrateSummary crate = this.crate(this.selectedId);
        if (crate != null) this.renderContext(g, look, crate, MARGIN, MARGIN + this.listWidth);
        int left = MARGIN + this.listWidth + 10;
        this.renderRewards(g, look, left, this.contentRight);
    }

    /**
     * Compact mode uses 12-pixel rows without the detail line, and non-compact mode uses 22-pixel
     * rows. The odds column appears only when the player shows odds, and the shared scroll drives
     * the viewport.
     */
    private void renderRewards(GuiGraphics g, Look look, int left, int right) {
        List<RewardSummary> rewards = this.state.rewards();
        boolean odds = ClientPreferences.showOdds();
        boolean compact = ClientPreferences.compactMode();
        int rowHeight = compact ? 12 : 22;
        int w = right - left;
        g.drawString(this.font, "REWARDS", left, this.contentTop, look.muted(), false);
        if (odds) g.drawString(this.font, "ODDS", right - 130, this.contentTop, look.muted(), false);
        g.drawString(this.font, "STOCK", right - 50, this.contentTop, look.muted(), false);
        UiListViewport viewport = this.viewport(rewards.size(), this.contentTop + 14, rowHeight);
        for (int i = 0; i < viewport.visible(); i++) {
            RewardSummary reward = rewards.get(viewport.start() + i);
            int y = this.contentTop + 14 + i * rowHeight;
            int color = look.rarity(reward.tier());
            g.fill(left, y, left + 2, y + rowHeight - 2, color);
            this.rich(g, reward.name(), left + 6, y + 1, w - 200, look.text());
            g.drawString(this.font, this.fit(reward.tier().toUpperCase(Locale.ROOT) + " " + reward.type(), 90),
                    right - 230, y + 1, color, false);
            if (odds) g.drawString(this.font, this.fit(reward.odds(), 76), right - 130, y + 1, look.highlight(), false);
            // A negative stock is drawn as a dash.
            g.drawString(this.font, reward.stock() < 0 ? "-" : String.valueOf(reward.stock()), right - 50, y + 1, look.muted(), false);
            if (!compact) {
                String detail = ColorTranslator.plainText(reward.description())
                        + (reward.tags().isBlank() ? "" : "  [" + reward.tags() + "]")
                        + (reward.uniqueLimit() > 0 ? "  LIMIT " + reward.uniqueLimit() : "")
                        + (reward.previewDex() > 0 ? "  #" + reward.previewDex() + (reward.previewShiny() ? " SHINY" : "") : "");
                g.drawString(this.font, this.fit(detail, w - 12), left + 6, y + 11, look.muted(), false);
            }
        }
        if (rewards.isEmpty()) g.drawString(this.font, "No rewards to preview.", left, this.contentTop + 14, look.muted(), false);
    }

    private void renderOpening(GuiGraphics g, Look look) {
        OpeningSummary opening = this.state.opening();
        CrateSummary crate = this.crate(this.selectedId);
        if (crate != null) this.renderContext(g, look, crate, MARGIN, MARGIN + this.listWidth);
        int left = MARGIN + this.listWidth + 10, right = this.contentRight;
        if (opening.openingId().isBlank()) {
            g.drawString(this.font, "No opening to show.", left, this.contentTop, look.muted(), false);
            return;
        }
        // The strip uses the crate's reward names, or the opening's own rewards when the state
        // carries no reward list.
        List<String> names = this.state.rewards().stream().map(RewardSummary::name).toList();
        if (names.isEmpty()) names = opening.rewards().stream().map(OpeningRewardSummary::name).toList();
        int winner = 0;
        // The winner is the last state reward that matches the opening's primary reward. With no
        // match, or when names came from the opening rewards, it stays 0.
        for (int i = 0; i < this.state.rewards().size(); i++) {
            RewardSummary reward = this.state.rewards().get(i);
            if (OpeningRewardIdentity.matches(opening.primaryRewardId(), opening.primaryReward(), reward.id(), reward.name())) {
                winner = i;
            }
        }
        if (this.openingStage < 3) {
            // The spinning strip decelerates onto the winner, then locks on it.
            boolean overlay = this.ceremony();
            int stripLeft = overlay ? MARGIN : left, stripRight = overlay ? this.width - MARGIN : right;
            if (overlay) {
                CatalogTheme.Palette palette = this.catalogTheme().palette();
                g.fill(0, this.contentTop, this.width, this.contentBottom, CratePainter.alpha(palette.top(), 235));
                g.drawCenteredString(this.font, this.catalogTheme().label(), this.width / 2, this.contentTop + 20, palette.highlight());
            }
            double progress = Math.min(1.0, (System.currentTimeMillis() - this.openingAt) / (double) this.spinMillis());
            // The strip runs three full laps plus the winner's index, eased by 1 - (1 - p)^3. For
            // example, 4 names and winner 2 give 14 steps. At p = 0.5 the strip is at 12 and shows
            // name 0, and at p = 1 it is at 14 and shows name 2.
            int steps = names.isEmpty() ? 0 : names.size() * 3 + winner;
            int position = (int) Math.round(steps * (1 - Math.pow(1 - progress, 3)));
            // One tick plays for each frame whose position changed, and only during the spin
            // stage.
            if (position != this.lastTick && this.openingStage == 1 && ClientPreferences.openingTicks()) {
                this.play(ClientSounds.OPENING_TICK.get(), ClientPreferences.SoundChannel.OPENING, 0.5F);
            }
            this.lastTick = position;
            int y = (this.contentTop + this.contentBottom) / 2 - 20;
            // Five equal slots show positions -2..2 around the centre slot, which is highlighted
            // and marked by the triangle above it.
            int slot = (stripRight - stripLeft) / 5;
            for (int i = -2; i <= 2 && !names.isEmpty(); i++) {
                int x = stripLeft + (i + 2) * slot;
                String name = ColorTranslator.plainText(names.get(Math.floorMod(position + i, names.size())));
                CratePainter.rounded(g, x + 2, y, slot - 4, 40, 4, i == 0 ? CratePainter.alpha(look.primary(), 140) : look.panel());
                g.drawCenteredString(this.font, this.fit(name, slot - 10), x + slot / 2, y + 16, i == 0 ? look.highlight() : look.muted());
            }
            CratePainter.triangle(g, stripLeft + 2 * slot + slot / 2, y - 10, 5, 6, look.highlight());
            if (this.openingStage == 2) this.label(g, "LOCKED ON", stripLeft + 2 * slot + 4, y + 46, look.highlight());
            return;
        }
        // The reward summary line appears only for multi-crate openings that carry one.
        boolean summary = opening.quantity() > 1 && !opening.rewardSummary().isBlank();
        // The card is 270..460 pixels wide, and the lower bound holds even when less room is
        // available.
        int cardWidth = Math.max(270, Math.min(right - left, 460));
        UiLayout.RewardCard card = UiLayout.rewardCard(left, this.contentTop, cardWidth, 150, summary);
        int color = look.rarity(opening.rarity());
        CratePainter.rounded(g, left, this.contentTop, cardWidth, 150, 5, look.panel());
        CratePainter.bracket(g, left, this.contentTop, cardWidth, 150, 10, color);
        g.drawString(this.font, ColorTranslator.plainText(opening.crateTitle()) + "  x" + opening.quantity(),
                card.textX(), this.contentTop + 12, look.muted(), false);
        this.icon(g, look, card.iconX(), card.iconY(), card.iconSize(), opening.rarity(), opening.previewDex(),
                opening.shiny(), opening.primaryReward());
        int textWidth = card.textRight() - card.textX();
        this.rich(g, opening.primaryReward(), card.textX(), card.titleY(), textWidth, look.text());
        g.drawString(this.font, this.fit((opening.rarity() + "  " + opening.rewardType()).toUpperCase(Locale.ROOT), textWidth),
                card.textX(), card.rarityY(), color, false);
        if (summary) this.rich(g, opening.rewardSummary(), card.textX(), card.summaryY(), textWidth, look.muted());
        if (opening.delivered()) {
            this.label(g, "DELIVERED TO INVENTORY", card.textX(), card.deliveryY(), look.success());
        } else {
            // An undelivered reward shows where it went, or its status when no destination is
            // given.
            g.drawString(this.font, this.fit((opening.destination().isBlank() ? opening.status() : opening.destination())
                    .toUpperCase(Locale.ROOT), textWidth), card.textX(), card.deliveryY(), look.highlight(), false);
        }
        // The reference is the seed fingerprint, falling back to the opening ID, followed by the
        // receipt algorithm and hash when there is one.
        String reference = "REF " + (opening.seedFingerprint().isBlank() ? opening.openingId() : opening.seedFingerprint())
                + (opening.receiptHash().isBlank() ? "" : "  " + opening.receiptAlgorithm() + " " + opening.receiptHash());
        g.drawString(this.font, this.fit(reference, textWidth), card.textX(), card.referenceY(), look.muted(), false);
        int y = this.contentTop + 158;
        for (OpeningRewardSummary reward : opening.rewards()) {
            // The per-roll list stops at the first row that would cross contentBottom.
            if (y + 10 > this.contentBottom) break;
            g.fill(left, y, left + 2, y + 9, look.rarity(reward.rarity()));
            this.rich(g, reward.name(), left + 6, y, right - left - 100, look.text());
            g.drawString(this.font, reward.rarity().toUpperCase(Locale.ROOT), right - 90, y, look.rarity(reward.rarity()), false);
            y += 11;
        }
    }

    private void renderDraft(GuiGraphics g, Look look) {
        DraftSummary draft = this.state.draft();
        g.drawString(this.font, "CHOOSE ONE REWARD", MARGIN, this.contentTop, look.highlight(), false);
        // The countdown uses the server clock, and a non-positive expiresAt shows nothing.
        String expires = draft.expiresAt() > 0 ? "closes in " + this.duration(draft.expiresAt() - this.serverNow()) : "";
        g.drawString(this.font, expires, this.contentRight - this.font.width(expires), this.contentTop, look.muted(), false);
        int count = draft.choices().size();
        // This is the same card width as initDraft, since contentRight - MARGIN equals the
        // contentWidth passed there.
        int cardWidth = (this.contentRight - MARGIN - 8 * (count - 1)) / count;
        int top = this.contentTop + 14, bottom = this.contentBottom - 56;
        for (int i = 0; i < count; i++) {
            DraftChoiceSummary choice = draft.choices().get(i);
            int x = MARGIN + i * (cardWidth + 8);
            int color = look.rarity(choice.rarity());
            CratePainter.rounded(g, x, top, cardWidth, bottom - top, 4, look.panel());
            CratePainter.bracket(g, x, top, cardWidth, bottom - top, 8, color);
            this.icon(g, look, x + (cardWidth - 40) / 2, top + 10, 40, choice.rarity(), choice.previewDex(), choice.shiny(), choice.name());
            this.rich(g, choice.name(), x + 8, top + 58, cardWidth - 16, look.text());
            g.drawString(this.font, this.fit((choice.rarity() + " " + choice.type()).toUpperCase(Locale.ROOT), cardWidth - 16),
                    x + 8, top + 70, color, false);
            // The description gets as many 11-pixel lines as fit above the 90 pixels of card
            // header and footer, and none if the card is too short.
            List<String> lines = this.wrap(ColorTranslator.plainText(choice.description()), cardWidth - 16,
                    Math.max(0, (bottom - top - 90) / 11));
            for (int line = 0; line < lines.size(); line++) {
                g.drawString(this.font, lines.get(line), x + 8, top + 86 + line * 11, look.muted(), false);
            }
        }
    }

    private void renderClaims(GuiGraphics g, Look look) {
        List<ClaimSummary> claims = this.state.claims();
        this.label(g, "CLAIMS", MARGIN, this.contentTop, look.muted());
        UiListViewport viewport = this.viewport(claims.size(), this.contentTop + 14, 28);
        int w = this.contentRight - MARGIN - 70;
        for (int i = 0; i < viewport.visible(); i++) {
            ClaimSummary claim = claims.get(viewport.start() + i);
            int y = this.contentTop + 14 + i * 28;
            CratePainter.rounded(g, MARGIN, y, this.contentRight - MARGIN, 26, 3, look.panel());
            boolean done = claim.status().equals("claimed");
            this.rich(g, claim.title(), MARGIN + 6, y + 3, w / 2, look.text());
            g.drawString(this.font, this.fit(claim.type() + "  " + claim.status().toUpperCase(Locale.ROOT)
                    + "  x" + claim.attempts(), w / 2 - 8), MARGIN + 6 + w / 2, y + 3, done ? look.success() : look.highlight(), false);
            // Ages and expiry use the server clock, so a local clock that drifts does not change
            // them.
            long now = this.serverNow();
            String detail = "created " + this.duration(now - claim.createdAt()) + " ago"
                    + (claim.expiresAt() > 0 ? "  expires in " + this.duration(claim.expiresAt() - now) : "")
                    + (claim.supportCode().isBlank() ? "" : "  support " + claim.supportCode())
                    + (claim.error().isBlank() ? "" : "  " + claim.error());
            g.drawString(this.font, this.fit(detail, w), MARGIN + 6, y + 14, claim.error().isBlank() ? look.muted() : look.danger(), false);
        }
        if (claims.isEmpty()) g.drawString(this.font, "No claims are waiting.", MARGIN, this.contentTop + 14, look.muted(), false);
    }

    private void renderHistory(GuiGraphics g, Look look) {
        List<HistorySummary> history = this.state.history();
        this.label(g, "HISTORY", MARGIN, this.contentTop, look.muted());
        long now = this.serverNow();
        UiListViewport viewport = this.viewport(history.size(), this.contentTop + 14, 24);
        int w = this.contentRight - MARGIN - 12;
        for (int i = 0; i < viewport.visible(); i++) {
            HistorySummary entry = history.get(viewport.start() + i);
            int y = this.contentTop + 14 + i * 24;
            CratePainter.rounded(g, MARGIN, y, w + 12, 22, 3, look.panel());
            this.rich(g, entry.crateTitle(), MARGIN + 6, y + 2, w / 3, look.text());
            g.drawString(this.font, entry.rarity().toUpperCase(Locale.ROOT), MARGIN + 6 + w / 3, y + 2, look.rarity(entry.rarity()), false);
            int statusX = MARGIN + 6 + w / 2;
            g.drawString(this.font, this.t(entry.status().toUpperCase(Locale.ROOT)), statusX, y + 2, look.muted(), false);
            // Status texts are registered as regions so the UI editor can pick them, while crate
            // titles and rewards are not.
            this.region(entry.status().toUpperCase(Locale.ROOT), statusX, y + 2);
            String when = this.duration(now - entry.createdAt()) + " ago";
            g.drawString(this.font, when, MARGIN + 6 + w - this.font.width(when), y + 2, look.muted(), false);
            g.drawString(this.font, this.fit(ColorTranslator.plainText(entry.rewards()) + "  REF " + entry.reference(), w),
                    MARGIN + 6, y + 12, look.muted(), false);
        }
        if (history.isEmpty()) g.drawString(this.font, "No openings yet.", MARGIN, this.contentTop + 14, look.muted(), false);
    }

    private void renderUiEditor(GuiGraphics g, Look look) {
        int x = this.panelX + 8, w = this.panelWidth - 16, top = this.contentTop;
        this.editorFrame(g, look, "LIVE UI EDITOR", this.uiSession.expiresAt(), this.uiMessage, this.uiSession.accepted());
        List<String> keys = this.uiKeys();
        String scope = this.uiScope();
        // The key is clamped the same way sendUi clamps it, so the panel shows the key a SET would
        // target.
        String key = keys.isEmpty() ? "" : keys.get(Math.min(this.uiKey, keys.size() - 1));
        g.drawCenteredString(this.font, this.fit(key, w - 50), x + w / 2, top + 102, look.text());
        String current = switch (this.uiKind) {
            case 0 -> ServerUiCustomization.textOverride(scope, key);
            case 1 -> {
                Integer color = ServerUiCustomization.colorOverride(scope, key);
                yield color == null ? "" : ServerUiCustomization.hex(color);
            }
            default -> {
                Integer option = ServerUiCustomization.optionOverride(scope, key);
                yield option == null ? "" : String.valueOf(option);
            }
        };
        // Only a stored override is shown here, and its absence reads as built-in.
        g.drawString(this.font, this.fit("override: " + (current.isEmpty() ? "(built-in)" : current), w), x, top + 122, look.muted(), false);
        this.inputBox(g, look, x, top + 134, w);
        g.drawString(this.font, this.fit(ServerUiCustomization.overrideCount(scope) + " overrides in scope  -  revision "
                + ServerUiCustomization.revision(), w), x, top + 206, look.muted(), false);
        if (this.uiKind == 1) {
            try {
                String hex = this.input.toString().replace("#", "");
                // Six hex digits get an opaque FF alpha prefix, and eight are used as ARGB. For
                // example, #3366CC becomes FF3366CC. Parsing as a long and casting keeps all 32
                // bits.
                int color = (int) Long.parseLong(hex.length() == 6 ? "FF" + hex : hex, 16);
                g.fill(x, top + 220, x + 40, top + 236, color);
            } catch (NumberFormatException ignored) {
                // Not a colour yet; the server validates on SET.
            }
        }
    }

    private void renderCrateEditor(GuiGraphics g, Look look) {
        int x = this.panelX + 8, w = this.panelWidth - 16;
        this.editorFrame(g, look, "CRATE CONFIG  " + this.shortId(this.crateSession.selectedCrate()),
                this.crateSession.expiresAt(), this.crateMessage, this.crateAccepted);
        List<CrateEditorDocumentSummary> documents = this.crateSession.documents();
        // This clamps the start so the last page stays full. For example, 12 documents and 9 rows
        // allow starts 0..3. mouseClicked uses the value clamped on the last frame.
        this.docStart = Math.max(0, Math.min(this.docStart, documents.size() - this.docsVisible));
        g.drawString(this.font, "DEFINITIONS", x, this.docsY - 11, look.muted(), false);
        for (int i = 0; i < this.docsVisible && this.docStart + i < documents.size(); i++) {
            CrateEditorDocumentSummary document = documents.get(this.docStart + i);
            boolean loaded = document.key().equals(this.crateSession.documentKey());
            // Linked documents get a * prefix. The loaded one is highlighted, other linked ones
            // use the text colour, and the rest are muted.
            g.drawString(this.font, this.fit((document.linked() ? "* " : "  ") + document.label() + " (" + document.type() + ")", w),
                    x, this.docsY + i * 11, loaded ? look.highlight() : document.linked() ? look.text() : look.muted(), false);
        }
        List<CrateEditorFieldSummary> fields = this.crateSession.fields();
        this.fieldStart = Math.max(0, Math.min(this.fieldStart, fields.size() - this.fieldsVisible));
        g.drawString(this.font, this.fit("FIELDS  " + this.crateSession.documentId(), w), x, this.fieldsY - 11, look.muted(), false);
        for (int i = 0; i < this.fieldsVisible && this.fieldStart + i < fields.size(); i++) {
            CrateEditorFieldSummary field = fields.get(this.fieldStart + i);
            int color = field.path().equals(this.fieldPath) ? look.highlight() : field.editable() ? look.text() : look.muted();
            g.drawString(this.font, this.fit(field.label() + " = " + field.value(), w), x, this.fieldsY + i * 11, color, false);
        }
        this.inputBox(g, look, x, this.contentBottom - 66, w);
    }

    private void editorFrame(GuiGraphics g, Look look, String title, long expiresAt, String message, boolean accepted) {
        int x = this.panelX + 8, w = this.panelWidth - 16, top = this.contentTop;
        CratePainter.rounded(g, this.panelX, top, this.panelWidth, this.contentBottom - top, 4, look.panel());
        CratePainter.border(g, this.panelX, top, this.panelWidth, this.contentBottom - top, look.highlight());
        g.drawString(this.font, this.fit(title, w), x, top + 6, look.highlight(), false);
        g.drawString(this.font, "expires in " + this.duration(expiresAt - this.serverNow()), x, top + 17, look.muted(), false);
        // At most two wrapped lines of the message fit under the title and expiry line.
        List<String> lines = this.wrap(message, w, 2);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(this.font, lines.get(i), x, top + 28 + i * 10, accepted ? look.success() : look.danger(), false);
        }
    }

    private void inputBox(GuiGraphics g, Look look, int x, int y, int w) {
        g.fill(x, y, x + w, y + 18, 0xCC000000);
        CratePainter.border(g, x, y, w, 18, look.primary());
        String text = this.input.toString();
        // The end of a long value stays visible while typing.
        while (this.font.width(text + "_") > w - 8 && !text.isEmpty()) text = text.substring(1);
        g.drawString(this.font, text + "_", x + 4, y + 5, look.text(), false);
    }

    private void icon(GuiGraphics g, Look look, int x, int y, int size, String rarity, int dex, boolean shiny, String name) {
        int color = look.rarity(rarity);
        CratePainter.rounded(g, x, y, size, size, 4, look.alt());
        CratePainter.diamond(g, x + size / 2, y + size / 2, size / 2 - 4, CratePainter.alpha(color, 120));
        CratePainter.ring(g, x + size / 2, y + size / 2, size / 2 - 2, color);
        String plain = ColorTranslator.plainText(name);
        // The mark is #dex when dex is positive. Otherwise it is the plain name's first letter in
        // upper case, or ? for an empty name.
        String mark = dex > 0 ? "#" + dex : plain.isEmpty() ? "?" : plain.substring(0, 1).toUpperCase(Locale.ROOT);
        g.drawCenteredString(this.font, mark, x + size / 2, y + size / 2 - 4, look.text());
        if (shiny) g.drawString(this.font, "*", x + size - 8, y + 2, look.highlight(), false);
    }

    // ---------------------------------------------------------------- helpers

    /** Built-in text through the server's overrides for the current theme scope. */
    private String t(String raw) {
        return ServerUiCustomization.text(this.scope(), raw);
    }

    /**
     * Draws a built-in text through its override and registers it as a pickable region.
     */
    private void label(GuiGraphics g, String raw, int x, int y, int color) {
        g.drawString(this.font, this.t(raw), x, y, color, false);
        this.region(raw, x, y);
    }

    private void region(String raw, int x, int y) {
        // Regions are at least 12 pixels wide, so a very short text can still be clicked.
        this.regions.add(new Region(x, y, Math.max(12, this.font.width(this.t(raw))), this.scope(), raw));
    }

    /** Server text with colour codes; when it does not fit it is drawn plain and shortened. */
    private void rich(GuiGraphics g, String raw, int x, int y, int width, int color) {
        String plain = ColorTranslator.plainText(raw);
        if (this.font.width(plain) <= width) {
            g.drawString(this.font, ColorTranslator.translate(raw), x, y, color, false);
        } else {
            g.drawString(this.font, this.fit(plain, width), x, y, color, false);
        }
    }

    private String fit(String text, int width) {
        // The text is cut one character at a time until it fits with ... appended. A very narrow
        // width can leave only the dots.
        if (this.font.width(text) <= width) return text;
        String value = text;
        while (!value.isEmpty() && this.font.width(value + "..") > width) value = value.substring(0, value.length() - 1);
        return value + "..";
    }

    /**
     * Greedy word wrap on whitespace. An over-wide single word gets a line of its own and is then
     * shortened by fit. Past maxLines the last kept line gets ... and is fitted again, and
     * maxLines 0 returns an empty list.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (!line.isEmpty() && this.font.width(line + " " + word) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        if (lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            if (maxLines > 0) lines.set(maxLines - 1, this.fit(lines.get(maxLines - 1) + "...", width));
        }
        return lines.stream().map(value -> this.fit(value, width)).toList();
    }

    private String duration(long millis) {
        // Negative spans show as 0s, and each span is truncated to its largest whole unit. For
        // example, 5400000 ms is 5400 s, which shows as 1h.
        long seconds = Math.max(0L, millis / 1000L);
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return seconds / 60 + "m";
        if (seconds < 86400) return seconds / 3600 + "h";
        return seconds / 86400 + "d";
    }

    private long serverNow() {
        return System.currentTimeMillis() + this.clockOffset;
    }

    private String shortId(String id) {
        // Drops everything up to the first colon, so namespace:path shows as path. An ID without a
        // colon stays as it is.
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private UiListViewport viewport(int count, int top, int rowHeight) {
        // The current scroll is passed in and the returned start is stored, so the scroll is kept
        // to what the viewport allows for this list.
        UiListViewport viewport = UiListViewport.follow(this.scroll, count, Math.max(0, (this.contentBottom - top) / rowHeight), this.scroll);
        this.scroll = viewport.start();
        return viewport;
    }

    private UiListViewport catalogViewport() {
        List<CrateSummary> crates = this.visibleCrates();
        int maximum = Math.max(0, (this.contentBottom - this.contentTop - 14) / this.rowHeight);
        // The catalog window follows the selected index, or 0 when nothing matches, from the last
        // start.
        UiListViewport viewport = UiListViewport.follow(Math.max(0, this.selectedIndex(crates)), crates.size(), maximum, this.listStart);
        this.listStart = viewport.start();
        return viewport;
    }

    private int selectedIndex(List<CrateSummary> crates) {
        for (int i = 0; i < crates.size(); i++) {
            if (crates.get(i).id().equals(this.selectedId)) return i;
        }
        return -1;
    }

    private List<CrateSummary> visibleCrates() {
        return this.state.crates().stream().filter(crate -> this.category.isEmpty() || crate.category().equals(this.category)).toList();
    }

    private List<String> categories() {
        // Distinct non-blank categories in first-seen order, which is the order nextCategory
        // cycles through.
        return this.state.crates().stream().map(CrateSummary::category).filter(value -> !value.isBlank()).distinct().toList();
    }

    private CrateSummary crate(String id) {
        return this.state.crates().stream().filter(crate -> crate.id().equals(id)).findFirst().orElse(null);
    }

    private boolean draftShown() {
        // Claims and history stay visible over a pending draft, and every other view gives way to
        // it.
        return this.state.draft().pending() && !this.state.view().equals("claims") && !this.state.view().equals("history");
    }

    private boolean editing() {
        return this.uiSession != null || this.crateSession != null;
    }

    private boolean catalogView() {
        String view = this.state.view();
        // Claims and history count as catalog views, so they use the main-menu theme, palette and
        // text scope.
        return view.equals("catalog") || view.equals("claims") || view.equals("history");
    }

    private CatalogTheme catalogTheme() {
        return CatalogTheme.from(this.state.mainMenuTheme());
    }

    private CrateTheme crateTheme() {
        CrateSummary crate = this.crate(this.selectedId);
        // When the selected crate is not in the list, the state's own theme is used.
        return CrateTheme.from(crate == null ? this.state.theme() : crate.theme());
    }

    /**
     * Text overrides and option values are looked up in the scope of whichever theme family is on
     * screen.
     */
    private String scope() {
        return this.catalogView() ? "catalog/" + this.catalogTheme().id() : "crate/" + this.crateTheme().id();
    }

    private int option(String key) {
        // Options are clamped to 25..300 percent with 100 as default, so the speed divisions never
        // divide by 0.
        return Math.max(25, Math.min(300, ServerUiCustomization.option(this.scope(), key, 100)));
    }

    private void play(SoundEvent sound, ClientPreferences.SoundChannel channel, float requested) {
        // Sounds need a shown screen, a non-null event and the server's sound switch on. Volumes
        // at 0.001 or below are skipped.
        if (this.minecraft == null || sound == null || !this.state.sounds()) return;
        float volume = ClientPreferences.effectiveVolume(channel, requested);
        if (volume > 0.001F) this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, volume));
    }

    /** One palette for both theme families: the catalog views use the main-menu theme, the crate views the crate theme. */
    private Look look() {
        if (this.catalogView()) {
            CatalogTheme.Palette p = this.catalogTheme().palette();
            // The catalog palette has no panel, success or danger colours. Panels mix the top
            // colour toward ink or primary at alpha 0xE6, and secondary and highlight stand in for
            // success and danger.
            return new Look(p.top(), p.bottom(), CratePainter.alpha(CratePainter.mix(p.top(), p.ink(), 0.08F), 0xE6),
                    CratePainter.alpha(CratePainter.mix(p.top(), p.primary(), 0.2F), 0xE6), p.ink(), p.muted(),
                    p.primary(), p.secondary(), p.highlight(), p.secondary(), p.highlight());
        }
        CrateTheme.Palette p = this.crateTheme().palette();
        return new Look(p.backgroundTop(), p.backgroundBottom(), p.panel(), p.panelAlt(), p.text(), p.muted(),
                p.primary(), p.secondary(), p.highlight(), p.success(), p.danger());
    }

    private record Look(int top, int bottom, int panel, int alt, int text, int muted, int primary, int secondary,
                        int highlight, int success, int danger) {
        int rarity(String rarity) {
            // Rarity is trimmed and lower-cased before matching, and null or unknown rarities fall
            // back to muted.
            return switch (rarity == null ? "" : rarity.trim().toLowerCase(Locale.ROOT)) {
                case "uncommon" -> this.success;
                case "rare" -> this.primary;
                case "epic" -> this.secondary;
                case "legendary" -> this.highlight;
                case "mythic", "jackpot", "cosmic", "apex" -> this.danger;
                default -> this.muted;
            };
        }
    }

    private record Action(String label, Runnable run) {
    }

    /** A built-in text drawn this frame, which a UI-editor click can pick. */
    private record Region(int x, int y, int w, String scope, String raw) {
    }
}
