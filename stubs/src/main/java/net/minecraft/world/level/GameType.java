// Part of the host stand-in (stubs/): game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase();
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values())
            if (t.getName().equals(name)) return t;
        return fallback;
    }
}
