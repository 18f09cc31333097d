// Stand-in for Minecraft's SoundManager: only what this mod calls. No audio: it keeps the set of
// instances that are playing until they are stopped.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void play(SoundInstance sound) { if (sound != null) playing.add(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stop() { playing.clear(); }
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
    public Set<SoundInstance> playing() { return playing; }
}
