// Part of the host stand-in (stubs/): a mod's entries for one registry, created and registered on RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String modid;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final List<ResourceLocation[]> aliases = new ArrayList<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    /**
     * No checks here for a repeated name or for a call after registration has run; NeoForge throws
     * in both cases.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return add(new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(modid, name)), supplier);
    }

    <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Supplier<? extends I> supplier) {
        entries.put(holder, supplier);
        return holder;
    }

    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.add(new ResourceLocation[]{from, to});
    }

    public void register(IEventBus bus) {
        // The listener registers everything on each RegisterEvent it gets; NeoForge only acts on
        // the event for this register's registry.
        bus.addListener(RegisterEvent.class, e -> registerAll());
    }

    @SuppressWarnings("unchecked")
    private void registerAll() {
        Registry<T> target = BuiltInRegistries.byKey(registry);
        entries.forEach((holder, supplier) -> {
            T value = supplier.get();
            Registry.register(target, holder.getId(), value);
            ((DeferredHolder<T, T>) holder).value = value;
        });
        aliases.forEach(a -> target.addAlias(a[0], a[1]));
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String modid) {
            super(Registries.ITEM, modid);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return add(new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(getModid(), name)), supplier);
        }
    }

    String getModid() {
        return modid;
    }
}
