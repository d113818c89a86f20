// Part of the host stand-in (stubs/): Minecraft's ModelPart, a piece of an entity model; empty here.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
