// Stand-in for Minecraft's NBT compound tag: named booleans, longs, strings and tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag {
    /** Element type id of string tags, as m_128437_ takes it. */
    public static final int STRING_TYPE = 8;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The boolean under key, false when absent. */
    public boolean m_128471_(String key) {
        return values.get(key) instanceof Boolean value && value;
    }

    /** Puts a boolean. */
    public void m_128379_(String key, boolean value) {
        values.put(key, value);
    }

    /** The list of strings under key, a new empty list when absent or of another kind. */
    public ListTag m_128437_(String key, int type) {
        return type == STRING_TYPE && values.get(key) instanceof ListTag list ? list : new ListTag();
    }

    /** Puts a tag. */
    public void m_128365_(String key, Tag value) {
        values.put(key, value);
    }

    /** Removes key. */
    public void m_128473_(String key) {
        values.remove(key);
    }

    /** The string under key, "" when absent. */
    public String m_128461_(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    /** The whole number under key, 0 when absent. */
    public long m_128454_(String key) {
        return values.get(key) instanceof Long value ? value : 0L;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Set<String> keys() {
        return values.keySet();
    }

    /** The raw value under key: a Boolean, Long, String or Tag, or null. */
    public Object get(String key) {
        return values.get(key);
    }
}
