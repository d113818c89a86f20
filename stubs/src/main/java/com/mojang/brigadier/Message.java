// Part of the Brigadier replacement (stubs/): a piece of text shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
