// Part of the host stand-in (stubs/): a key binding; the host presses it by its name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private int clickCount;

    /**
     * Ignores type, key and category; Minecraft keeps them.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
    }

    public KeyMapping(String name, int key, String category) {
        this(name, InputConstants.Type.KEYSYM, key, category);
    }

    public String getName() { return name; }

    public void press() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
