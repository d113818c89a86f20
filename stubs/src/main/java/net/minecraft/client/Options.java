// Part of the host stand-in (stubs/): the client's options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;

    /**
     * Always the fallback; Minecraft may return its own opacity setting.
     */
    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
