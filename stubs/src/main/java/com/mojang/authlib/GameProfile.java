// Part of the host stand-in (stubs/): a player's profile, id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {}
