// Part of the host stand-in (stubs/): the attributes an entity type starts with (only health here).
package net.minecraft.world.entity.ai.attributes;

public record AttributeSupplier(double maxHealth) {
    public static class Builder {
        private double maxHealth = 20;

        public AttributeSupplier build() {
            return new AttributeSupplier(maxHealth);
        }
    }
}
