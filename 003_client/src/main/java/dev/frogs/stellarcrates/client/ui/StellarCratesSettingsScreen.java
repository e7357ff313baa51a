/*
 * Builds a two-column client settings screen. The left column has five volume sliders, each paired
 * with a TEST button, and three audio toggles; the right column has display toggles. Every widget
 * writes straight into ClientPreferences through a setter reference as the user changes it, so
 * there is no separate apply step. init computes geometry fields that render later reuses, so
 * render relies on init having run first. RESET DEFAULTS clears and rebuilds the widgets so they
 * re-read the stored preferences, and closing the screen returns to the parent, which keeps
 * receiving forwarded server updates.
 */
package dev.frogs.stellarcrates.client.ui;

import dev.frogs.stellarcrates.client.config.ClientPreferences;
import dev.frogs.stellarcrates.client.network.CrateStatePayload;
import dev.frogs.stellarcrates.client.sound.ClientSounds;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

/** Focused audio and interface settings for StellarCrates. */
public final class StellarCratesSettingsScreen extends Screen {
    /**
     * The screen restored by onClose and the receiver of every forwarded payload.
     */
    private final StellarCratesScreen parent;
    /**
     * Chooses the MAIN MENUS test sound; a null argument falls back to GRAND_HOTEL in the
     * constructor.
     */
    private final CatalogTheme previewTheme;

    /**
     * These four fields are written by init and read by render; they stay zero until init has run.
     */
    private int contentLeft;
    private int contentWidth;
    private int columnWidth;
    private int panelTop;

    public StellarCratesSettingsScreen(
        final StellarCratesScreen parent,
        final CatalogTheme previewTheme
    ) {
        super(Component.literal("StellarCrates Client Settings"));
        this.parent = parent;
        this.previewTheme = previewTheme == null ? CatalogTheme.GRAND_HOTEL : previewTheme;
    }

    /** Forwards server updates to the parent screen while this one is open. */
    public void update(final CrateStatePayload payload) {
        // Payloads that arrive while this screen is shown still reach the parent's update.
        this.parent.update(payload);
    }

    @Override
    protected void init() {
        // Keeps the panel between 288 and 840 px wide, with 16 px margins otherwise. With width
        // 1000 this gives 840 and contentLeft 80. With width 200 it gives 288 and contentLeft -44,
        // so the panel overflows both edges.
        this.contentWidth = Math.min(840, Math.max(288, this.width - 32));
        this.contentLeft = (this.width - this.contentWidth) / 2;
        final int gap = 20;
        // Two equal columns with a 20 px gap; 840 gives 410 each.
        this.columnWidth = (this.contentWidth - gap) / 2;
        // Centres a nominal 500 px tall panel vertically but never starts it above y 18.
        this.panelTop = Math.max(18, (this.height - 500) / 2);

        final int left = this.contentLeft + 18;
        final int right = this.contentLeft + this.columnWidth + gap + 18;
        // Controls sit 18 px inside each side of their column.
        final int controlWidth = this.columnWidth - 36;
        // Leaves 70 px beside the slider for the 8 px gap and the 62 px TEST button, with a 50 px
        // floor. A 410 px column gives controlWidth 374 and sliderWidth 304.
        final int sliderWidth = Math.max(50, controlWidth - 70);
        int y = this.panelTop + 74;

        // Only this row passes combinedMaster true, so its TEST plays at the master volume alone
        // and the UI channel argument is not used for it.
        this.addVolume(left, y, sliderWidth, "MASTER MIX",
            ClientPreferences.masterVolume(), ClientPreferences::masterVolume,
            ClientSounds.UI_SELECT::get, ClientPreferences.SoundChannel.UI, true);
        this.addVolume(left, y + 30, sliderWidth, "UI & BUTTONS",
            ClientPreferences.uiVolume(), ClientPreferences::uiVolume,
            ClientSounds.UI_SELECT::get, ClientPreferences.SoundChannel.UI, false);
        this.addVolume(left, y + 60, sliderWidth, "MAIN MENUS",
            ClientPreferences.menuVolume(), ClientPreferences::menuVolume,
            () -> ClientSounds.catalogEnter(this.previewTheme), ClientPreferences.SoundChannel.MENU, false);
        this.addVolume(left, y + 90, sliderWidth, "CRATE OPENING",
            ClientPreferences.openingVolume(), ClientPreferences::openingVolume,
            () -> ClientSounds.opening(CrateTheme.NEBULA_CONSERVATORY), ClientPreferences.SoundChannel.OPENING, false);
        this.addVolume(left, y + 120, sliderWidth, "RARITY WIN",
            ClientPreferences.rarityVolume(), ClientPreferences::rarityVolume,
            () -> ClientSounds.rarity("legendary"), ClientPreferences.SoundChannel.RARITY, false);

        // The audio toggles start 48 px below the last slider row and step by 28 px.
        this.addToggle(left, y + 168, controlWidth, "LOCAL AUDIO",
            ClientPreferences::localSounds, ClientPreferences::localSounds);
        this.addToggle(left, y + 196, controlWidth, "OPENING TICKS",
            ClientPreferences::openingTicks, ClientPreferences::openingTicks);
        this.addToggle(left, y + 224, controlWidth, "RARITY CUES",
            ClientPreferences::rarityCues, ClientPreferences::rarityCues);

        // Resets y so the right column's first toggle lines up with the first slider.
        y = this.panelTop + 74;
        this.addToggle(right, y, controlWidth, "REDUCED MOTION",
            ClientPreferences::reducedMotion, ClientPreferences::reducedMotion);
        this.addToggle(right, y + 30, controlWidth, "SCREEN TRANSITIONS",
            ClientPreferences::screenTransitions, ClientPreferences::screenTransitions);
        this.addToggle(right, y + 60, controlWidth, "MENU OPENING OVERLAYS",
            ClientPreferences::openingCeremonies, ClientPreferences::openingCeremonies);
        this.addToggle(right, y + 90, controlWidth, "SHOW EXACT ODDS",
            ClientPreferences::showOdds, ClientPreferences::showOdds);
        this.addToggle(right, y + 120, controlWidth, "COMPACT INFORMATION",
            ClientPreferences::compactMode, ClientPreferences::compactMode);

        // Keeps the buttons near the screen bottom but never higher than 342 px below panelTop, so
        // they stay below the controls.
        final int bottomY = Math.max(this.panelTop + 342, this.height - 48);
        // The buttons start 18 px in and sit 22 px apart. Since 40 + 2 * half = contentWidth - 18
        // for an even width, they end 18 px from the right edge as well.
        final int half = (this.contentWidth - 58) / 2;
        this.addRenderableWidget(Button.builder(Component.literal("RESET DEFAULTS"), button -> {
            // Widgets hold their own slider position and label text from construction, so after
            // the reset they must be rebuilt to show the defaults.
            ClientPreferences.resetDefaults();
            this.rebuildControls();
        }).bounds(this.contentLeft + 18, bottomY, half, 22).build());
        this.addRenderableWidget(Button.builder(Component.literal("DONE"), button -> this.onClose())
            .bounds(this.contentLeft + 40 + half, bottomY, half, 22).build());
    }

    private void addVolume(
        final int x, final int y, final int sliderWidth, final String label,
        final float value, final Consumer<Float> setter,
        final Supplier<SoundEvent> preview, final ClientPreferences.SoundChannel channel,
        final boolean combinedMaster
    ) {
        // The initial value is the slider's 0..1 fraction; the setter receives each later change.
        this.addRenderableWidget(new VolumeSlider(x, y, sliderWidth, 20,
            label, value, setter));
        this.addRenderableWidget(Button.builder(Component.literal("TEST"),
            button -> this.playPreview(preview.get(), channel, combinedMaster))
            .bounds(x + sliderWidth + 8, y, 62, 20).build());
    }

    private void addToggle(
        final int x, final int y, final int width, final String label,
        final BooleanSupplier getter, final Consumer<Boolean> setter
    ) {
        this.addRenderableWidget(Button.builder(this.toggleLabel(label, getter.getAsBoolean()), button -> {
            // Reads the stored value on every click instead of keeping local state, so the toggle
            // stays correct if the preference changed elsewhere.
            final boolean next = !getter.getAsBoolean();
            setter.accept(next);
            button.setMessage(this.toggleLabel(label, next));
            // The click sound goes through the normal UI channel mix, so it is silent when LOCAL
            // AUDIO is off.
            this.playPreview(ClientSounds.UI_SELECT.get(), ClientPreferences.SoundChannel.UI, false);
        }).bounds(x, y, width, 20).build());
    }

    private Component toggleLabel(final String label, final boolean enabled) {
        return Component.literal(label + "  [" + (enabled ? "ON" : "OFF") + "]");
    }

    private void playPreview(
        final SoundEvent sound, final ClientPreferences.SoundChannel channel,
        final boolean combinedMaster
    ) {
        // Returns early without a client or sound, and whenever LOCAL AUDIO is off, so TEST
        // follows that toggle too.
        if (this.minecraft == null || sound == null || !ClientPreferences.localSounds()) {
            return;
        }
        // The previews use a base level of 0.82; for the master row, a master of 0.5 gives 0.41.
        final float volume = combinedMaster
            ? ClientPreferences.masterVolume() * 0.82F
            : ClientPreferences.effectiveVolume(channel, 0.82F);
        // Skips playing a sound that would be inaudible, such as when a slider is at zero.
        if (volume > 0.001F) {
            this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(sound, 1.0F, volume));
        }
    }

    private void rebuildControls() {
        // Widgets are cleared first because init only adds them and would otherwise stack
        // duplicates.
        this.clearWidgets();
        this.init();
    }

    @Override
    public void render(
        final GuiGraphics graphics, final int mouseX, final int mouseY,
        final float partialTick
    ) {
        graphics.fillGradient(0, 0, this.width, this.height, 0xFF050815, 0xFF111A2D);
        // Faint grid lines drawn every 48 px across and every 36 px down.
        for (int x = 0; x < this.width; x += 48) {
            graphics.fill(x, 0, x + 1, this.height, 0x1129D9FF);
        }
        for (int y = 0; y < this.height; y += 36) {
            graphics.fill(0, y, this.width, y + 1, 0x0D9A75FF);
        }

        // The panel reaches 18 px above the screen bottom but at least 378 px below panelTop,
        // which covers the buttons' lowest extent of panelTop + 364.
        final int panelBottom = Math.max(this.panelTop + 378, this.height - 18);
        graphics.fill(this.contentLeft, this.panelTop, this.contentLeft + this.contentWidth,
            panelBottom, 0xEE09111F);
        graphics.fill(this.contentLeft, this.panelTop, this.contentLeft + this.contentWidth,
            this.panelTop + 3, 0xFF57E5E0);
        graphics.fill(this.contentLeft, panelBottom - 2, this.contentLeft + this.contentWidth,
            panelBottom, 0xFF8A68FF);
        // Places the divider in the middle of the 20 px column gap.
        final int divider = this.contentLeft + this.columnWidth + 10;
        graphics.fill(divider, this.panelTop + 58, divider + 1, panelBottom - 54, 0x5549BCD1);

        graphics.drawCenteredString(this.font, this.title, this.width / 2,
            this.panelTop + 15, 0xFFF5F7FF);
        graphics.drawCenteredString(this.font,
            "LOCAL PLAYER PREFERENCES - SAVED INSTANTLY",
            this.width / 2, this.panelTop + 32, 0xFF7FBFCC);
        graphics.drawString(this.font, "SOUND MIX", this.contentLeft + 18,
            this.panelTop + 53, 0xFFFFCF62, true);
        graphics.drawString(this.font, "DISPLAY & BEHAVIOR",
            this.contentLeft + this.columnWidth + 28, this.panelTop + 53,
            0xFF78F2CF, true);
        graphics.drawString(this.font, "Master x category = final volume.",
            this.contentLeft + this.columnWidth + 28, this.panelTop + 248,
            0xFF92A3B8, false);
        graphics.drawString(this.font, "TEST previews the current mix.",
            this.contentLeft + this.columnWidth + 28, this.panelTop + 263,
            0xFF92A3B8, false);
        graphics.drawString(this.font, "Reduced motion settles rewards immediately.",
            this.contentLeft + this.columnWidth + 28, this.panelTop + 291,
            0xFF92A3B8, false);
        graphics.drawString(this.font, "Origami never adds a crate-opening overlay.",
            this.contentLeft + this.columnWidth + 28, this.panelTop + 306,
            0xFF92A3B8, false);

        // Called last so the widgets draw over the panel and text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Returns to the parent screen instead of leaving all the crate screens.
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Lets the game keep running while this screen is open.
        return false;
    }

    /**
     * A slider that shows its label with a whole-number percentage and pushes every new position
     * to its setter.
     */
    private static final class VolumeSlider extends AbstractSliderButton {
        private final String label;
        private final Consumer<Float> setter;

        private VolumeSlider(
            final int x, final int y, final int width, final int height,
            final String label, final float value, final Consumer<Float> setter
        ) {
            super(x, y, width, height, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // The super constructor received an empty message, so the label is set here from the
            // starting value.
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // For example, a value of 0.376 shows as 38%.
            this.setMessage(Component.literal(this.label + "  " + Math.round(this.value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue() {
            // Narrows the slider's double value to float for the setter.
            this.setter.accept((float) this.value);
        }
    }
}
