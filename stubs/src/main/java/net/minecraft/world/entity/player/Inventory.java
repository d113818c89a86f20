// Part of the host stand-in (stubs/): a player's inventory: 36 slots, a selected hotbar slot, armour and offhand.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts the stack in the first empty slot, the selected one first. */
    public boolean add(ItemStack stack) {
        // Never merges into a matching stack, unlike the real Inventory.add.
        for (int i = -1; i < items.size(); i++) {
            int slot = i < 0 ? selected : i;
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack);
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        for (NonNullList<ItemStack> list : java.util.List.of(items, armor, offhand))
            for (ItemStack s : list)
                if (!s.isEmpty() && test.test(s)) return true;
        return false;
    }
}
