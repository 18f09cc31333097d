// Stand-in for NeoForge's SelectMusicEvent: fired when the client picks the music to play; listeners may replace it.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final Music originalMusic;
    private Music music;

    public SelectMusicEvent(Music music) {
        this.originalMusic = music;
        this.music = music;
    }

    public Music getOriginalMusic() { return originalMusic; }

    public Music getMusic() { return music; }

    public void setMusic(Music newMusic) { this.music = newMusic; }

    /** Sets the music and stops later listeners from changing it. */
    public void overrideMusic(Music newMusic) {
        this.music = newMusic;
        setCanceled(true);
    }
}
