// Part of the host stand-in (stubs/): the game's registries, looked up by key for DeferredRegister.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY =
            Map.of(Registries.ENTITY_TYPE, ENTITY_TYPE, Registries.ITEM, ITEM, Registries.SOUND_EVENT, SOUND_EVENT);

    /**
     * Only three registries exist in this stub, so any other key gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key);
    }
}
