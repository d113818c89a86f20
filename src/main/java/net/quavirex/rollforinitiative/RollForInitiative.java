/*
 * Entry point of the mod. It holds the mod id, the logger and a helper for building resource
 * locations, and it declares the body entity type and the dice sound through deferred registers.
 * The constructor attaches the sound, entity and item registers to the mod event bus. It also
 * gives the body entity the base living attributes, and maps the old dndsheets wand id onto the
 * current one so stored stacks keep loading.
 */
package net.quavirex.rollforinitiative;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(RollForInitiative.MODID)
public class RollForInitiative {
    public static final String MODID = "rollforinitiative";
    public static final Logger LOGGER = LogManager.getLogger(RollForInitiative.class);

    public static final String PROTOCOL_VERSION = "1";
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    /**
     * The body is a misc-category entity, 0.6 wide and 1.8 tall, that clients track within a range
     * of 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BodyEntity>> BODY =
            ENTITIES.register("body", () -> EntityType
                    .Builder.of(BodyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build("body"));

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, MODID);

    // The dice rattle played for virtual rolls.
    public static final DeferredHolder<SoundEvent, SoundEvent> DICE_SOUND =
            SOUNDS.register("dice", () -> SoundEvent.createVariableRangeEvent(id("dice")));

    public RollForInitiative(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
        ENTITIES.register(modEventBus);
        // A living entity type needs an attribute set registered for it; without this listener the
        // body entity would have none.
        modEventBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(BODY.get(), LivingEntity.createLivingAttributes().build());
        });
        RfiItems.REGISTRY.register(modEventBus);
        // Worlds may still hold the DM wand under its old dndsheets id; alias it to ours.
        RfiItems.REGISTRY.addAlias(ResourceLocation.fromNamespaceAndPath("dndsheets", "dm_wand"), id("dm_wand"));
    }

    /**
     * Builds an id in this mod's namespace; for example, id("dice") gives rollforinitiative:dice.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

}
