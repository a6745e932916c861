package io.github.galsario.soulrisedialogue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

/**
 * One server as the host runs the mod: the mod constructed once, then a village with the player and the named
 * villagers, commands registered, the config written and the server started. Timings are fixed and the rare
 * chance is 0, so that only the rule under test decides.
 */
final class Host {
    static final String BASE = "\"scanIntervalTicks\":1,\"arrivalMinTicks\":1,\"arrivalMaxTicks\":1,\"replyMinTicks\":1,"
            + "\"replyMaxTicks\":1,\"replyJitterTicks\":0,\"cooldownMinTicks\":100,\"cooldownMaxTicks\":100,\"speakerRadius\":8,"
            + "\"populationRadius\":16,\"lonelyVillageMaxPopulation\":1,\"rareConversationChance\":0,";

    static {
        new SoulRiseDialogue();
    }

    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel("overworld");
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    final List<String> chat = new ArrayList<>();
    final List<Integer> chatTicks = new ArrayList<>();
    final Map<String, Villager> villagers = new HashMap<>();
    final ServerPlayer player;

    /** settings: JSON members ending in a comma, or ""; conversations: null leaves no config file. */
    Host(String settings, String conversations, boolean kubejs, String... villagerNames) throws IOException {
        writeConfig(conversations == null ? null : "{" + BASE + settings + "\"conversations\":[" + conversations + "]}");
        server.addLevel(level);
        level.addVillage(new AABB(-32, 0, -32, 32, 256, 32));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Tester");
        Consumer<Component> chat = message -> receive(message.getString());
        player = kubejs ? new StandInServer.KubePlayer(level, profile, chat) : new ServerPlayer(level, profile, 0.5, 64, 0.5, chat);
        server.m_6846_().m_11314_().add(player);
        for (String name : villagerNames) {
            villagers.put(name, new Villager(level, name, 2 + villagers.size(), 64, 0));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
    }

    Host(String settings, String conversations, String... villagerNames) throws IOException {
        this(settings, conversations, false, villagerNames);
    }

    static void writeConfig(String json) throws IOException {
        Files.deleteIfExists(DialogueConfig.PATH);
        if (json != null) {
            Files.createDirectories(DialogueConfig.PATH.getParent());
            Files.writeString(DialogueConfig.PATH, json);
        }
    }

    /** A conversation: fields are extra JSON members ending in a comma, or ""; each text is a turn. */
    static String conv(String id, String fields, String... texts) {
        StringBuilder turns = new StringBuilder();
        for (String text : texts) {
            turns.append(turns.length() == 0 ? "" : ",").append("{\"text\":\"").append(text).append("\"}");
        }
        return "{\"id\":\"" + id + "\"," + fields + "\"turns\":[" + turns + "]}";
    }

    private void receive(String line) {
        chat.add(line);
        chatTicks.add(server.m_129921_());
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    void run(String command) throws CommandSyntaxException {
        dispatcher.execute("soulrise_dialogue " + command, new CommandSourceStack(player, 2));
    }

    /** Forces the next thread and lets one sweep speak it. */
    void force() throws CommandSyntaxException {
        run("force");
        ticks(1);
    }

    String state() throws CommandSyntaxException {
        run("state");
        return last();
    }

    String last() {
        return chat.get(chat.size() - 1);
    }

    /** The texts spoken, without the speakers and command feedback. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (String line : chat) {
            if (line.startsWith("[")) {
                texts.add(line.substring(line.indexOf("] ") + 2));
            }
        }
        return texts;
    }

    List<String> history(String key) {
        List<String> values = new ArrayList<>();
        var list = player.getPersistentData().m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) {
            values.add(list.m_128778_(i));
        }
        return values;
    }
}
