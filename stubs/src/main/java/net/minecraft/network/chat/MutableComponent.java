// Part of the host stand-in (stubs/): Minecraft's MutableComponent, literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    @Nullable final String text;
    @Nullable final String key;
    final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        // This copy is deep: each sibling is copied too. The real copy() puts the same sibling
        // objects into a new list, so changing a sibling after copying shows up in both there but
        // not here.
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key), args));
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** %s, %d, %1$s and %%; anything it can't fill in gives back the pattern as it is. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            int index = -1;
            if (j > i + 1) {
                if (j >= pattern.length() || pattern.charAt(j) != '$' || j - i > 10) {
                    return pattern;
                }
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            }
            if (j >= pattern.length()) {
                return pattern;
            }
            char type = pattern.charAt(j);
            if (type == '%' && j == i + 1) {
                out.append('%');
            } else if (type == 's' || type == 'd') {
                int k = j == i + 1 ? next++ : index;
                if (k < 0 || k >= args.length) {
                    return pattern;
                }
                Object arg = args[k];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                return pattern;
            }
            i = j + 1;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
                && Arrays.equals(m.args, args) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(key == null ? "literal{" + text + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}");
        if (!style.equals(Style.EMPTY) || !siblings.isEmpty()) {
            sb.append("[style=").append(style).append(", siblings=").append(siblings).append(']');
        }
        return sb.toString();
    }
}
