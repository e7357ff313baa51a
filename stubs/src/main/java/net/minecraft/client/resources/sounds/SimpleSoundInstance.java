// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound to play: the event with its pitch and volume. */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent event;
    private final float pitch;
    private final float volume;

    public SimpleSoundInstance(SoundEvent event, float pitch, float volume) {
        this.event = event;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, pitch, volume);
    }

    public SoundEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return event + " pitch=" + pitch + " volume=" + volume;
    }
}
