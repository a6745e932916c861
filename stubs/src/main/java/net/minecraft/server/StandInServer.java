// Stand-in for a Minecraft 1.20.1 server with Forge 47, the start of the mod here. It constructs the mod once,
// builds one overworld with one village around one player (an operator unless --deop) and a villager for each
// other argument, posts RegisterCommandsEvent and ServerStartedEvent, then ticks 20 times a second, running each
// typed /command as the player between ticks. `stop` or end of input posts ServerStoppedEvent and saves the
// player's persistent data (and with --kubejs a KubeJS tag) to world/playerdata/<player>.json.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import io.github.galsario.soulrisedialogue.SoulRiseDialogue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * Reads the player's saved tags from JSON before the mod's start events and writes them back after
 * ServerStoppedEvent, so state a listener keeps in persistent data outlives a restart. A real
 * server keeps player data as NBT in playerdata/<uuid>.dat, not as JSON under the player's name.
 */
public final class StandInServer {
    private static final String PLAYER_NAME = "Player";
    private static final String END_OF_INPUT = "\0";

    /** A player as KubeJS extends it, with a persistent-data tag of its own. */
    public static final class KubePlayer extends ServerPlayer {
        private final CompoundTag kubeData = new CompoundTag();

        public KubePlayer(ServerLevel level, GameProfile profile, Consumer<Component> chat) {
            super(level, profile, 0.5, 64, 0.5, chat);
        }

        public CompoundTag kjs$getPersistentData() {
            return kubeData;
        }
    }

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // The host shows its mods' info lines, also when Maven runs it quietly.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        boolean operator = true;
        boolean kubejs = false;
        for (String arg : args) {
            operator &= !"--deop".equals(arg);
            kubejs |= "--kubejs".equals(arg);
        }
        new SoulRiseDialogue();

        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = new ServerLevel("overworld");
        server.addLevel(overworld);
        overworld.addVillage(new AABB(-64, 0, -64, 64, 256, 64));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(PLAYER_NAME.getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        ServerPlayer player = kubejs
                ? new KubePlayer(overworld, profile, StandInServer::print)
                : new ServerPlayer(overworld, profile, 0.5, 64, 0.5, StandInServer::print);
        server.m_6846_().m_11314_().add(player);
        int spawned = 0;
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                new Villager(overworld, arg, 3 + 2 * spawned++, 64, 3);
            }
        }
        Path dataFile = Path.of("world", "playerdata", PLAYER_NAME + ".json");
        load(player, dataFile);

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Level 4 matches a dedicated server's default op-permission-level, and with --deop the
        // player gets 0 like any non-operator.
        CommandSourceStack source = new CommandSourceStack(player, operator ? 4 : 0);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        System.out.println("Server started with " + spawned + " villagers; type /soulrise_dialogue <command> or stop");

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    input.add(line.trim());
                }
            } catch (IOException exception) {
                System.out.println("Input closed: " + exception.getMessage());
            }
            input.add(END_OF_INPUT);
        });
        reader.setDaemon(true);
        reader.start();

        boolean running = true;
        while (running) {
            long next = System.currentTimeMillis() + 50;
            server.tick();
            for (String line = input.poll(); line != null && running; line = input.poll()) {
                if (END_OF_INPUT.equals(line) || "stop".equals(line)) {
                    running = false;
                } else if (line.startsWith("/")) {
                    try {
                        dispatcher.execute(line.substring(1), source);
                    } catch (CommandSyntaxException exception) {
                        System.out.println(exception.getMessage());
                    }
                }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        save(player, dataFile);
        System.out.println("Server stopped");
    }

    private static void print(Component message) {
        System.out.println(message.getString());
    }

    private static void load(ServerPlayer player, Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        readTag(root.getAsJsonObject("forge"), player.getPersistentData());
        if (player instanceof KubePlayer kube) {
            readTag(root.getAsJsonObject("kubejs"), kube.kjs$getPersistentData());
        }
    }

    private static void save(ServerPlayer player, Path file) throws IOException {
        JsonObject root = new JsonObject();
        root.add("forge", writeTag(player.getPersistentData()));
        if (player instanceof KubePlayer kube) {
            root.add("kubejs", writeTag(kube.kjs$getPersistentData()));
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
    }

    private static void readTag(JsonObject json, CompoundTag tag) {
        if (json == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) {
                ListTag list = new ListTag();
                value.getAsJsonArray().forEach(element -> list.add(StringTag.m_129297_(element.getAsString())));
                tag.m_128365_(key, list);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                tag.m_128379_(key, value.getAsBoolean());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                // Every JSON number becomes a long and every array a list of strings, so only
                // booleans, longs, strings and string lists come back from the file, where real
                // NBT keeps each tag's own type.
                tag.putLong(key, value.getAsLong());
            } else if (value.isJsonPrimitive()) {
                tag.putString(key, value.getAsString());
            }
        }
    }

    private static JsonObject writeTag(CompoundTag tag) {
        JsonObject json = new JsonObject();
        for (String key : tag.keys()) {
            Object value = tag.get(key);
            if (value instanceof ListTag list) {
                JsonArray array = new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    array.add(list.m_128778_(i));
                }
                json.add(key, array);
            } else if (value instanceof Boolean bool) {
                json.addProperty(key, bool);
            } else if (value instanceof Long number) {
                json.addProperty(key, number);
            } else if (value instanceof String text) {
                json.add(key, new JsonPrimitive(text));
            }
        }
        return json;
    }
}
