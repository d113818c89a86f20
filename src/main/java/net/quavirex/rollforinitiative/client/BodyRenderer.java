package net.quavirex.rollforinitiative.client;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.quavirex.rollforinitiative.BodyEntity;

/**
 * Draws a spectate body as a player-shaped figure in its owner's default skin, wearing the
 * armor and holding the items in its own slots.
 */
public class BodyRenderer extends LivingEntityRenderer<BodyEntity, PlayerModel<BodyEntity>> {

    public BodyRenderer(EntityRendererProvider.Context context) {
        // The false selects the wide-armed player model rather than the slim one, and 0.5 is the
        // shadow radius under the figure.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // The player inner and outer armor layers make worn pieces fit the player-shaped model.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /** The owner's default skin, or Steve while the owner is unknown. */
    @Override
    public ResourceLocation getTextureLocation(BodyEntity body) {
        UUID owner = body.owner();
        // DefaultPlayerSkin.get picks the skin from the UUID, so the same owner always gets the
        // same skin.
        return owner != null ? DefaultPlayerSkin.get(owner).texture() : DefaultPlayerSkin.getDefaultTexture();
    }
}
