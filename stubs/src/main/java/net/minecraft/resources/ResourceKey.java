// Stand-in for Minecraft's registry key, here the key of a dimension.
package net.minecraft.resources;

public record ResourceKey(ResourceLocation location) {
    /** The id this key names. */
    public ResourceLocation m_135782_() {
        return location;
    }
}
