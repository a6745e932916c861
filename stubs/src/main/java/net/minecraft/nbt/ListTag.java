// Stand-in for Minecraft's NBT list tag, holding string tags here.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag value : values) {
            copy.add(value.m_6426_());
        }
        return copy;
    }

    public boolean add(Tag value) {
        return values.add(value);
    }

    public Tag remove(int index) {
        return values.remove(index);
    }

    public int size() {
        return values.size();
    }

    /** The string at index, or "" when that element is no string tag. */
    public String m_128778_(int index) {
        return values.get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }
}
