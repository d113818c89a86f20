/*
 * Registers the mod's three items, each stackable to one, through a deferred register, and on the
 * mod event bus adds them to the vanilla tools and utilities creative tab. The register has to be
 * attached to the mod bus, which the main mod constructor does, before the items exist.
 */
package net.quavirex.rollforinitiative;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = RollForInitiative.MODID, bus = EventBusSubscriber.Bus.MOD)
public class RfiItems {
    /**
     * Items go under the mod id namespace, and each supplier below runs only when the register
     * fires.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems(RollForInitiative.MODID);

    public static final DeferredItem<MeasuringTapeItem> MEASURING_TAPE =
            REGISTRY.register("measuring_tape", () -> new MeasuringTapeItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PlayerWandItem> PLAYER_WAND =
            REGISTRY.register("player_wand", () -> new PlayerWandItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<DmWandItem> DM_WAND =
            REGISTRY.register("dm_wand", () -> new DmWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    @SubscribeEvent
    public static void addToTabs(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is skipped. Items appear in the order they are accepted: DM wand,
        // measuring tape, then player wand.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(DM_WAND.get());
            event.accept(MEASURING_TAPE.get());
            event.accept(PLAYER_WAND.get());
        }
    }
}
