// Part of the host stand-in (stubs/): key codes.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_J = 74;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int getValue) {}
}
