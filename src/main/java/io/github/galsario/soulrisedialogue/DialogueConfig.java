/*
 * Reads dialogue timing settings and conversations from a pretty-printed JSON file through Gson,
 * creating the file from a built-in fallback when it is absent. load() parses the file, rejects a
 * result with no conversations, then calls normalize() to clamp every tuning field into a
 * consistent range. Any exception during creation or parsing is logged and answered with a fresh
 * fallback() instance, so callers always receive a usable config.
 */
package io.github.galsario.soulrisedialogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

final class DialogueConfig {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves to the Forge config directory plus soulrise_dialogue/dialogues.json; load() creates
     * the parent directory first.
     */
    static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("soulrise_dialogue").resolve("dialogues.json");

    /**
     * Field initializers act as defaults, since Gson builds this class through its no-arg
     * constructor and only overwrites fields present in the JSON.
     */
    int scanIntervalTicks = 5;
    int arrivalMinTicks = 60;
    int arrivalMaxTicks = 140;
    int replyMinTicks = 30;
    int replyMaxTicks = 140;
    int replyBaseTicks = 10;
    int replyJitterTicks = 6;
    int readingWordsPerMinute = 205;
    int cooldownMinTicks = 700;
    int cooldownMaxTicks = 1400;
    int sessionGraceTicks = 900;
    int speakerRadius = 48;
    int populationRadius = 96;
    int populationVerticalRadius = 32;
    int lonelyVillageMaxPopulation = 2;
    double lonelyCooldownMultiplier = 1.75;
    int historyLimit = 128;
    int hardRepeatWindow = 32;
    double rareConversationChance = 0.015;
    List<Conversation> conversations = new ArrayList<>();

    static DialogueConfig load() {
        try {
            Files.createDirectories(PATH.getParent());
            // A missing file is written from fallback() and that instance is returned directly,
            // without reading the file back.
            if (!Files.exists(PATH)) {
                DialogueConfig fallback = fallback();
                Files.writeString(PATH, GSON.toJson(fallback), StandardCharsets.UTF_8);
                SoulRiseDialogue.LOGGER.warn("Created fallback dialogue config at {}", PATH);
                return fallback;
            }
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                DialogueConfig config = GSON.fromJson(reader, DialogueConfig.class);
                // Gson returns null for an empty file; that case and an empty or absent
                // conversations list are thrown so the catch below substitutes the fallback.
                if (config == null || config.conversations == null || config.conversations.isEmpty()) {
                    throw new IOException("No conversations in config");
                }
                config.normalize();
                SoulRiseDialogue.LOGGER.info("Loaded {} SoulRise dialogue conversations from {}", config.conversations.size(), PATH);
                return config;
            }
        } catch (Exception exception) {
            SoulRiseDialogue.LOGGER.error("Failed to load dialogue config {}; using built-in fallback", PATH, exception);
            return fallback();
        }
    }

    /**
     * Order matters because later bounds depend on earlier clamped values: cooldownMinTicks is
     * raised to the final replyMaxTicks, so replyMaxTicks 200 with cooldownMinTicks 100 gives 200,
     * and cooldownMaxTicks is then at least 200.
     */
    void normalize() {
        scanIntervalTicks = Math.max(1, scanIntervalTicks);
        arrivalMinTicks = Math.max(scanIntervalTicks, arrivalMinTicks);
        arrivalMaxTicks = Math.max(arrivalMinTicks, arrivalMaxTicks);
        replyMinTicks = Math.max(scanIntervalTicks, replyMinTicks);
        replyMaxTicks = Math.max(replyMinTicks, replyMaxTicks);
        replyBaseTicks = Math.max(0, replyBaseTicks);
        replyJitterTicks = Math.max(0, replyJitterTicks);
        readingWordsPerMinute = Math.max(60, readingWordsPerMinute);
        cooldownMinTicks = Math.max(replyMaxTicks, cooldownMinTicks);
        cooldownMaxTicks = Math.max(cooldownMinTicks, cooldownMaxTicks);
        sessionGraceTicks = Math.max(scanIntervalTicks, sessionGraceTicks);
        speakerRadius = Math.max(8, speakerRadius);
        populationRadius = Math.max(speakerRadius, populationRadius);
        populationVerticalRadius = Math.max(8, populationVerticalRadius);
        lonelyVillageMaxPopulation = Math.max(1, lonelyVillageMaxPopulation);
        lonelyCooldownMultiplier = Math.max(1.0, Math.min(5.0, lonelyCooldownMultiplier));
        historyLimit = Math.max(16, historyLimit);
        // Because historyLimit is at least 16, the upper bound is at least 15 and never falls
        // below 4; for example, historyLimit 16 with window 32 gives 15.
        hardRepeatWindow = Math.max(4, Math.min(historyLimit - 1, hardRepeatWindow));
        rareConversationChance = Math.max(0.0, Math.min(0.25, rareConversationChance));
    }

    /**
     * Returns one conversation with two turns and is not normalized, but every default field value
     * already lies within the normalize() bounds.
     */
    static DialogueConfig fallback() {
        DialogueConfig config = new DialogueConfig();
        Conversation conversation = new Conversation();
        conversation.id = "fallback";
        conversation.category = "fallback";
        conversation.weight = 1.0;
        Turn first = new Turn();
        first.speaker = "new";
        first.text = "The village has been quiet today.";
        Turn second = new Turn();
        second.speaker = "new";
        second.text = "Quiet is not always bad news.";
        conversation.turns.add(first);
        conversation.turns.add(second);
        config.conversations.add(conversation);
        return config;
    }

    /**
     * Each field maps by name to a JSON key inside a conversations entry; keys left out keep these
     * defaults.
     */
    static final class Conversation {
        String id = "conversation";
        String category = "misc";
        double weight = 1.0;
        int priority;
        List<String> requireTrue = new ArrayList<>();
        List<String> requireFalse = new ArrayList<>();
        String requireStringKey = "";
        String requireStringValue = "";
        String dayKey = "";
        int minDaysSince = -1;
        int maxDaysSince = -1;
        int minVictories = -1;
        int maxVictories = -1;
        String recovery = "";
        boolean rare;
        boolean lonely;
        List<Turn> turns = new ArrayList<>();
    }

    /**
     * One spoken line of a conversation, read from the turns list in file order.
     */
    static final class Turn {
        String speaker = "new";
        String text = "";
        int delayAfterTicks;
    }
}
