// Part of the host stand-in (stubs/): Minecraft's ModelLayers, only the player's layers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = player("main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = player("inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = player("outer_armor");

    private ModelLayers() {
    }

    private static ModelLayerLocation player(String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", "player"), layer);
    }
}
