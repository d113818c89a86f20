// Part of the host stand-in (stubs/): Minecraft's SoundManager, which plays nothing here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public SoundManager() {
    }

    public void play(SimpleSoundInstance sound) {
    }
}
