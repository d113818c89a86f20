// Part of the host stand-in (stubs/): Minecraft's ListTag, an NBT list whose elements all have one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ListTag {
    /**
     * Elements are plain Java values in this stub, not Minecraft Tag objects, and their NBT type
     * ids come from CompoundTag.typeId.
     */
    private final List<Object> values = new ArrayList<>();

    /** Adds a Byte, Short, Integer, Long, Float, Double, String, int[], CompoundTag or ListTag of the list's type. */
    public void add(Object value) {
        int type = CompoundTag.typeId(value);
        if (!values.isEmpty() && CompoundTag.typeId(values.get(0)) != type) {
            throw new IllegalArgumentException("Can't add " + value + " to a list of type " + CompoundTag.typeId(values.get(0)));
        }
        values.add(value);
    }

    public float getFloat(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof Float f ? f : 0f;
    }

    public double getDouble(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof Double d ? d : 0.0;
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Object v : values) {
            copy.values.add(CompoundTag.copyValue(v));
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(',');
            CompoundTag.writeValue(sb, values.get(i));
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListTag l) || l.values.size() != values.size()) {
            return false;
        }
        for (int i = 0; i < values.size(); i++) {
            if (!Objects.deepEquals(values.get(i), l.values.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values.toArray());
    }
}
