// Part of the host stand-in (stubs/): Minecraft's CompoundTag, named NBT values kept as plain Java objects.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Insertion order is kept in this stub; Minecraft's CompoundTag holds its entries in a
     * HashMap, so its key order, including in toString, follows hashing instead.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    void putValue(String key, Object value) {
        values.put(key, Objects.requireNonNull(value));
    }

    public void put(String key, CompoundTag tag) {
        putValue(key, tag);
    }

    public void put(String key, ListTag tag) {
        putValue(key, tag);
    }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        putValue(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("No UUID under " + key);
        }
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public void putString(String key, String value) {
        putValue(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public byte getByte(String key) {
        return values.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public void putBoolean(String key, boolean value) {
        putValue(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public void putInt(String key, int value) {
        putValue(key, value);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public void putFloat(String key, float value) {
        putValue(key, value);
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0f;
    }

    public void putDouble(String key, double value) {
        putValue(key, value);
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    static Object copyValue(Object v) {
        if (v instanceof CompoundTag c) return c.copy();
        if (v instanceof ListTag l) return l.copy();
        if (v instanceof int[] a) return a.clone();
        return v;
    }

    /**
     * Byte arrays (7) and long arrays (12) have no type here and are rejected, unlike Minecraft's
     * NBT, which supports both.
     */
    static int typeId(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof String) return 8;
        if (v instanceof ListTag) return 9;
        if (v instanceof CompoundTag) return 10;
        if (v instanceof int[]) return 11;
        throw new IllegalArgumentException("Not an NBT value: " + v);
    }

    static void writeValue(StringBuilder sb, Object v) {
        if (v instanceof Byte) sb.append(v).append('b');
        else if (v instanceof Short) sb.append(v).append('s');
        else if (v instanceof Long) sb.append(v).append('L');
        else if (v instanceof Float) sb.append(v).append('f');
        else if (v instanceof Double) sb.append(v).append('d');
        else if (v instanceof String s) writeString(sb, s);
        else if (v instanceof int[] a) {
            sb.append("[I;");
            for (int i = 0; i < a.length; i++) {
                sb.append(i == 0 ? "" : ",").append(a[i]);
            }
            sb.append(']');
        } else sb.append(v);
    }

    private static void writeString(StringBuilder sb, String s) {
        // This stub always uses double quotes and escapes any inside; Minecraft's quoting picks
        // single quotes when the text holds a double quote before any single quote.
        sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            if (PLAIN_KEY.matcher(e.getKey()).matches()) sb.append(e.getKey());
            else writeString(sb, e.getKey());
            sb.append(':');
            writeValue(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ (e.getValue() instanceof int[] a ? Arrays.hashCode(a) : e.getValue().hashCode());
        }
        return h;
    }
}
