// Stand-in for the Minecraft server: its levels, players and tick, posting Forge's tick events.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** One server tick: START, the tick count and each level's day time advance, END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : levels) {
            level.setDayTime(level.m_46468_() + 1);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Ticks run so far. */
    public int m_129921_() {
        return tickCount;
    }

    /** The list of online players. */
    public PlayerList m_6846_() {
        return playerList;
    }
}
