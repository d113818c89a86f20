// Part of the host stand-in (stubs/): what the client knows of a player on the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public record PlayerInfo(GameProfile getProfile) {
    /**
     * Always the default skin.
     */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getProfile.getId());
    }
}
