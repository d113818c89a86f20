// Part of the host stand-in (stubs/): Minecraft's HumanoidModel, a head, body, two arms and two legs; draws nothing.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /**
     * Root ignored here.
     */
    public HumanoidModel(ModelPart root) {
    }
}
