// Part of the host stand-in (stubs/): Minecraft's HoverEvent, what hovering a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }

    /**
     * There are only two actions here. The real class also has SHOW_ITEM.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>("show_entity");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }

    public static class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID id;
        @Nullable
        public final Component name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, @Nullable Component name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EntityTooltipInfo e && e.type == type && e.id.equals(id) && Objects.equals(e.name, name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id, name);
        }

        @Override
        public String toString() {
            return "EntityTooltipInfo{type=" + type + ", id=" + id + ", name=" + name + "}";
        }
    }
}
