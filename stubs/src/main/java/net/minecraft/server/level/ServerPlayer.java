// Stand-in for Minecraft's server-side player: its profile, level and the chat it receives.
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    private final GameProfile profile;
    private final Consumer<Component> chat;

    public ServerPlayer(ServerLevel level, GameProfile profile, double x, double y, double z, Consumer<Component> chat) {
        super(profile.getId(), level, x, y, z);
        this.profile = profile;
        this.chat = chat;
    }

    /** The level the player is in. */
    public ServerLevel m_284548_() {
        return level;
    }

    /** Sends a system chat message to the player. */
    public void m_213846_(Component message) {
        chat.accept(message);
    }

    /** The player's profile. */
    public GameProfile m_36316_() {
        return profile;
    }
}
