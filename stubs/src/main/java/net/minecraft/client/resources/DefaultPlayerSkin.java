// Part of the host stand-in (stubs/): Minecraft's DefaultPlayerSkin, the skin of a player who has none; always Steve here.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE =
            new PlayerSkin(ResourceLocation.parse("minecraft:textures/entity/player/wide/steve.png"));

    private DefaultPlayerSkin() {
    }

    /**
     * playerId is ignored, unlike Minecraft.
     */
    public static PlayerSkin get(UUID playerId) {
        return STEVE;
    }

    public static ResourceLocation getDefaultTexture() {
        return STEVE.texture();
    }
}
