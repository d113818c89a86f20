// Part of the host stand-in (stubs/): Blaze3D's RenderSystem, only blending, which does nothing here.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
