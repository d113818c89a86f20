// Part of the host stand-in (stubs/): the vanilla creative tab keys.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            new ResourceKey<>(ResourceLocation.parse("creative_mode_tab"), ResourceLocation.parse("tools_and_utilities"));
}
