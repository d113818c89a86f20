// Part of the host stand-in (stubs/): Minecraft's ModelManager, the baked models; HumanoidArmorLayer takes one.
package net.minecraft.client.resources.model;

public class ModelManager {
}
