// Part of the host stand-in (stubs/): the kinds of synched entity values.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    public static final Serializer<Optional<UUID>> OPTIONAL_UUID = new Serializer<>();

    public static final class Serializer<T> {}
}
