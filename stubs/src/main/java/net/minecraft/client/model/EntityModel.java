// Part of the host stand-in (stubs/): Minecraft's EntityModel, the shape an entity is drawn as; draws nothing.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
