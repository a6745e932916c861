// Stand-in for Minecraft's command source: who runs a command, at which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** Whether the source has at least this permission level. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The player running the command; fails when a non-player runs it. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** Sends feedback to the source; the flag would also tell the other operators. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) {
            player.m_213846_(message.get());
        }
    }
}
