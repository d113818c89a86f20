// Part of the host stand-in (stubs/): Minecraft's chat Component and its JSON serializer.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {
        }

        /**
         * The registries argument is ignored in this stub. The real serializer passes it to its
         * component codec.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return GSON.toJson(write(component));
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : read(element);
        }

        private static JsonObject write(Component component) {
            MutableComponent c = component instanceof MutableComponent m ? m : component.copy();
            JsonObject o = new JsonObject();
            if (c.key == null) {
                o.addProperty("text", c.text);
            } else {
                o.addProperty("translate", c.key);
                if (c.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args) {
                        with.add(arg instanceof Component a ? write(a) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            }
            Style s = c.getStyle();
            if (s.color != null) {
                o.addProperty("color", colorName(s.color));
            }
            addBoolean(o, "bold", s.bold);
            addBoolean(o, "italic", s.italic);
            addBoolean(o, "underlined", s.underlined);
            addBoolean(o, "strikethrough", s.strikethrough);
            addBoolean(o, "obfuscated", s.obfuscated);
            if (s.insertion != null) {
                o.addProperty("insertion", s.insertion);
            }
            if (s.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.clickEvent.getAction().getSerializedName());
                click.addProperty("value", s.clickEvent.getValue());
                o.add("clickEvent", click);
            }
            // Only show_text hover events are written or read here. A show_entity event is dropped
            // silently, where the real serializer writes and reads entity hovers too.
            Component hoverText = s.hoverEvent == null ? null : s.hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT);
            if (hoverText != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getSerializedName());
                hover.add("contents", write(hoverText));
                o.add("hoverEvent", hover);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.getSiblings()) {
                    extra.add(write(sibling));
                }
                o.add("extra", extra);
            }
            return o;
        }

        private static void addBoolean(JsonObject o, String name, @Nullable Boolean value) {
            if (value != null) {
                o.addProperty(name, value);
            }
        }

        private static String colorName(int rgb) {
            for (ChatFormatting f : ChatFormatting.values()) {
                if (f.isColor() && f.getColor() == rgb) {
                    return f.getName();
                }
            }
            return String.format("#%06X", rgb);
        }

        private static MutableComponent read(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return Component.literal(element.getAsString());
            }
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                if (array.isEmpty()) {
                    throw new JsonParseException("Empty array of components");
                }
                MutableComponent first = read(array.get(0));
                for (int i = 1; i < array.size(); i++) {
                    first.append(read(array.get(i)));
                }
                return first;
            }
            if (!element.isJsonObject()) {
                throw new JsonParseException("Not a component: " + element);
            }
            JsonObject o = element.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = Component.literal(o.get("text").getAsString());
            } else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : read(arg);
                    }
                }
                c = Component.translatable(o.get("translate").getAsString(), args);
            } else {
                // Only text and translate components are known here. The real serializer also
                // reads score, selector, keybind and nbt components, which this stub rejects with
                // this exception.
                throw new JsonParseException("Don't know how to turn " + o + " into a Component");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) {
                s = s.withColor(parseColor(o.get("color").getAsString()));
            }
            s = s.withBold(readBoolean(o, "bold"))
                    .withItalic(readBoolean(o, "italic"))
                    .withUnderlined(readBoolean(o, "underlined"))
                    .withStrikethrough(readBoolean(o, "strikethrough"))
                    .withObfuscated(readBoolean(o, "obfuscated"));
            if (o.has("insertion")) {
                s = s.withInsertion(o.get("insertion").getAsString());
            }
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                String action = click.get("action").getAsString();
                for (ClickEvent.Action a : ClickEvent.Action.values()) {
                    if (a.getSerializedName().equals(action)) {
                        s = s.withClickEvent(new ClickEvent(a, click.get("value").getAsString()));
                    }
                }
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                if (HoverEvent.Action.SHOW_TEXT.getSerializedName().equals(hover.get("action").getAsString())) {
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(hover.get("contents"))));
                }
            }
            c.setStyle(s);
            if (o.has("extra")) {
                for (JsonElement sibling : o.getAsJsonArray("extra")) {
                    c.append(read(sibling));
                }
            }
            return c;
        }

        @Nullable
        private static Boolean readBoolean(JsonObject o, String name) {
            return o.has(name) ? o.get(name).getAsBoolean() : null;
        }

        private static int parseColor(String color) {
            if (color.startsWith("#")) {
                try {
                    return Integer.parseInt(color.substring(1), 16);
                } catch (NumberFormatException e) {
                    throw new JsonParseException("Bad color " + color);
                }
            }
            ChatFormatting f = ChatFormatting.getByName(color);
            if (f == null || !f.isColor()) {
                throw new JsonParseException("Unknown color " + color);
            }
            return f.getColor();
        }
    }
}
