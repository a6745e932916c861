// Stand-in for Minecraft's villager, with an optional custom name.
package net.minecraft.world.entity.npc;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Villager extends LivingEntity {
    private final Component customName;

    public Villager(ServerLevel level, String customName, double x, double y, double z) {
        super(UUID.randomUUID(), level, x, y, z);
        this.customName = customName == null ? null : Component.m_237113_(customName);
        level.addEntity(this);
    }

    /** The custom name, or null. */
    public Component m_7770_() {
        return customName;
    }

    /** The custom name, else the default name. */
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_("Villager");
    }
}
