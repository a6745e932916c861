// Stand-in for Minecraft's chat colours; only those the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    WHITE
}
