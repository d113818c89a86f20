// Part of the host stand-in (stubs/): fired on the mod bus once, for registries to be filled.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {}
