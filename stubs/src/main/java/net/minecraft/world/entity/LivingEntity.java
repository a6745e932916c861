// Stand-in for Minecraft's living entity: id, level, position, box, tags and Forge persistent data.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public abstract class LivingEntity {
    private static final double WIDTH = 0.6;
    private static final double HEIGHT = 1.8;
    private final UUID uuid;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    protected ServerLevel level;
    private double x;
    private double y;
    private double z;
    private boolean alive = true;

    protected LivingEntity(UUID uuid, ServerLevel level, double x, double y, double z) {
        this.uuid = uuid;
        moveTo(level, x, y, z);
    }

    public void moveTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void kill() {
        alive = false;
    }

    /** Whether the entity is alive. */
    public boolean m_6084_() {
        return alive;
    }

    /** The entity's UUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** The entity's scoreboard tags. */
    public Set<String> m_19880_() {
        return tags;
    }

    /** Adds a tag. */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    /** Removes a tag. */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /** The block the entity stands in. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** The entity's bounding box. */
    public AABB m_20191_() {
        return new AABB(x - WIDTH / 2, y, z - WIDTH / 2, x + WIDTH / 2, y + HEIGHT, z + WIDTH / 2);
    }

    /** Forge's persistent data of the entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
