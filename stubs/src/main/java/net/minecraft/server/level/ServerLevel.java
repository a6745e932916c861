// Stand-in for Minecraft's server level: a dimension with its entities, villages and day time.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class ServerLevel {
    private final ResourceKey dimension;
    private final List<LivingEntity> entities = new ArrayList<>();
    private final List<AABB> villages = new ArrayList<>();
    private long dayTime;

    public ServerLevel(String dimension) {
        this.dimension = new ResourceKey(new ResourceLocation("minecraft", dimension));
    }

    public void addEntity(LivingEntity entity) {
        entities.add(entity);
    }

    public void addVillage(AABB area) {
        villages.add(area);
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The key of this dimension. */
    public ResourceKey m_46472_() {
        return dimension;
    }

    /** Whether pos lies in a village. */
    public boolean m_8802_(BlockPos pos) {
        return villages.stream().anyMatch(village -> village.contains(pos));
    }

    /** The entities of this class whose boxes overlap box and that pass the filter. */
    public <T extends LivingEntity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (LivingEntity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(box)
                    && filter.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** The time of day, counting up over the days. */
    public long m_46468_() {
        return dayTime;
    }
}
