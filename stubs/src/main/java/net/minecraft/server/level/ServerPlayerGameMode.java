// Part of the host stand-in (stubs/): a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return mode;
    }
}
