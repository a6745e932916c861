/*
 * Runs ambient villager conversations for each online player, driven by the server tick handler.
 * Every scan interval, each player who passes the level check gets a Session holding a timer, the
 * active conversation and the current turn. When the timer expires, chooseConversation narrows the
 * configured conversations by gates, recovery flags, village size, priority, rarity, category and
 * repeat history. One turn is then spoken by a villager chosen by chooseSpeaker, and the next turn
 * or cooldown is scheduled. Per-player history lists and recovery flags live in the player's
 * persistent NBT, so they survive sessions, while Session state is in memory and is cleared on
 * server start, stop, reload and history reset.
 */
package io.github.galsario.soulrisedialogue;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Singleton registered on the event bus; all state is mutated from event handlers and command
 * executors on the server thread, with no locking.
 */
final class DialogueEngine {
    static final DialogueEngine INSTANCE = new DialogueEngine();
    /**
     * Player tag set by the force command; while present, the player's nextAt is pulled to now so
     * a turn can play in the next sweep.
     */
    private static final String FORCE_TAG = "soulrise_village_debug_trigger";
    /**
     * Player tag for force_rare; it survives sweeps until a new conversation is actually chosen,
     * and it never interrupts an active one.
     */
    private static final String FORCE_RARE_TAG = "soulrise_dialogue_debug_force_rare";
    /**
     * Persistent list of individual turn ids in the form conversationId.turnIndex; written but not
     * read by the selection logic.
     */
    private static final String ENTRY_HISTORY_KEY = "soulrise_dialogue_history_native_v1";
    /**
     * Persistent list of completed conversation ids, oldest first, used for unheard checks, repeat
     * windows and weight ageing.
     */
    private static final String CONVERSATION_HISTORY_KEY = "soulrise_dialogue_conversation_history_v2";
    /**
     * Pending/reaction pairs: while a pending flag is set and its reaction flag is not,
     * conversations tagged with the matching recovery value are forced to the front.
     */
    private static final String ACT1_PENDING = "soulrise_e1_act1_recovery_pending";
    private static final String ACT1_REACTION = "soulrise_e1_act1_recovery_reaction_heard";
    private static final String ACT2_PENDING = "soulrise_e1_act2_recovery_pending";
    private static final String ACT2_REACTION = "soulrise_e1_act2_recovery_reaction_heard";
    private static final String EPISODE_PENDING = "soulrise_e1_episode_resolution_pending";
    private static final String EPISODE_REACTION = "soulrise_e1_episode_resolution_reaction_heard";
    /**
     * Ten victory flags; victoryCount adds one for each that is set, giving 0 to 10 for the
     * min/max victory gates.
     */
    private static final String[] VICTORY_KEYS = {
            "soulrise_e1_mutant_creeper", "soulrise_e1_mutant_skeleton",
            "soulrise_tier1_ferrous_wroughtnaut", "soulrise_e1_supreme_bonescaller",
            "soulrise_e1_mutant_enderman", "soulrise_tier1_frostmaw",
            "soulrise_tier1_mutant_zombie", "soulrise_e1_umvuthi",
            "soulrise_tier2_corrupted_champion", "soulrise_tier2_dead_king"
    };
    /**
     * Keyed by player UUID; an entry is dropped on dimension change, reload, history reset, or
     * after the grace period without being seen.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Random random = new Random();
    private DialogueConfig config = DialogueConfig.load();
    /**
     * Reflective accessor resolved once per server run from the first player's class; stays null
     * when the method is absent.
     */
    private Method kubePersistentDataMethod;
    private boolean kubePersistentLookupAttempted;
    /**
     * Long.MIN_VALUE means no sweep has run yet, so the next END tick always sweeps.
     */
    private long lastSweepTick = Long.MIN_VALUE;

    /**
     * Per-player conversation state; nextAt gates everything, and active plus turnIndex mark where
     * a conversation is paused.
     */
    private static final class Session {
        /**
         * Absolute tick at which the next turn, or the next conversation choice, may happen.
         */
        long nextAt;
        /**
         * Last sweep in which the player passed the level check; used only for grace-period
         * eviction.
         */
        long lastSeen;
        String dimension;
        /**
         * Index into active.turns of the turn to speak next; reset to 0 whenever active is
         * replaced or cleared.
         */
        int turnIndex;
        /**
         * Number of conversations finished in this session; feeds the cooldown ramp and never
         * resets while the session lives.
         */
        int completedThreads;
        /**
         * Speaker UUIDs used by the "first" and "same" speaker modes; cleared when a conversation
         * starts or ends.
         */
        UUID firstSpeaker;
        UUID previousSpeaker;
        DialogueConfig.Conversation active;
        /**
         * Whether active was chosen in a lonely village, so a change in population class can
         * abandon it.
         */
        boolean activeInLonelyVillage;
        /**
         * Category of the last finished conversation, used to avoid two conversations of the same
         * category in a row.
         */
        String lastCategory;
    }

    private DialogueEngine() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Throttles sweeps to one per scanIntervalTicks. With an interval of 20 and a last sweep
        // at 100, tick 110 is skipped and tick 120 sweeps. If now is below lastSweepTick, the
        // sweep runs and the baseline resets.
        if (lastSweepTick != Long.MIN_VALUE && now >= lastSweepTick && now - lastSweepTick < config.scanIntervalTicks) {
            return;
        }
        lastSweepTick = now;

        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            Session session = sessions.get(playerId);
            String dimension = player.m_284548_().m_46472_().m_135782_().toString();
            // Changing dimension discards the session, so the player gets a fresh arrival delay
            // instead of resuming a conversation.
            if (session != null && !dimension.equals(session.dimension)) {
                sessions.remove(playerId);
                session = null;
            }
            // The force flag is read and its tag handled before the level check, so a forced
            // trigger counts only for this sweep even when the player is skipped below.
            boolean forced = player.m_19880_().contains(FORCE_TAG);
            if (forced) {
                player.m_20137_(FORCE_TAG);
            }
            boolean forceRare = player.m_19880_().contains(FORCE_RARE_TAG);
            ServerLevel level = player.m_284548_();
            // Players failing this level check (what the state command reports as village=) are
            // not added to seen, so their sessions age out after sessionGraceTicks.
            if (!level.m_8802_(player.m_20183_())) {
                continue;
            }

            seen.add(playerId);
            if (session == null) {
                session = new Session();
                // A new session waits a random arrival delay before its first line.
                session.nextAt = now + randomBetween(config.arrivalMinTicks, config.arrivalMaxTicks);
                session.lastSeen = now;
                session.dimension = dimension;
                sessions.put(playerId, session);
            }
            session.lastSeen = now;
            // Parsed as forced || (forceRare && active == null): force always skips the wait,
            // while force_rare only does so when no conversation is in progress.
            if (forced || forceRare && session.active == null) {
                session.nextAt = now;
            }
            if (now < session.nextAt) {
                continue;
            }

            List<Villager> villagers = nearbyVillagers(player, config.speakerRadius);
            int villagePopulation = villagePopulation(player);
            boolean lonelyVillage = villagePopulation <= config.lonelyVillageMaxPopulation;
            // A non-recovery conversation chosen while the village was lonely (or populated) is
            // dropped once that changes, and a new one is chosen in this same sweep. Recovery
            // conversations continue regardless.
            if (session.active != null && session.active.recovery.isEmpty() && session.activeInLonelyVillage != lonelyVillage) {
                session.active = null;
                session.turnIndex = 0;
                session.firstSpeaker = null;
                session.previousSpeaker = null;
                session.nextAt = now;
            }
            // The conversation stays active but paused. The retry is max(20, 4 × scan interval),
            // so an interval of 10 waits 40 ticks and an interval of 3 waits 20.
            if (villagers.isEmpty()) {
                session.nextAt = now + Math.max(20L, config.scanIntervalTicks * 4L);
                continue;
            }
            if (session.active == null) {
                if (forceRare) {
                    // The rare-force tag is dropped only at the moment a choice is made with it,
                    // so it waits through cooldowns and pauses.
                    player.m_20137_(FORCE_RARE_TAG);
                }
                session.active = chooseConversation(player, session, forceRare, villagePopulation);
                session.activeInLonelyVillage = lonelyVillage;
                session.turnIndex = 0;
                session.firstSpeaker = null;
                session.previousSpeaker = null;
                // No eligible conversation, or one without turns, backs off for the minimum
                // cooldown rather than retrying every sweep.
                if (session.active == null || session.active.turns == null || session.active.turns.isEmpty()) {
                    session.active = null;
                    session.nextAt = now + config.cooldownMinTicks;
                    continue;
                }
            }

            // turnIndex is always below turns.size() here, because it is reset whenever active is
            // set or cleared, and sessions are cleared on reload.
            DialogueConfig.Turn turn = session.active.turns.get(session.turnIndex);
            Villager speaker = chooseSpeaker(villagers, session, turn.speaker);
            if (speaker == null) {
                session.active = null;
                session.turnIndex = 0;
                session.nextAt = now + config.cooldownMinTicks;
                continue;
            }
            if (session.firstSpeaker == null) {
                session.firstSpeaker = speaker.m_20148_();
            }
            session.previousSpeaker = speaker.m_20148_();
            sendLine(player, speaker, turn.text);
            // Entry ids look like "market.2" for the third turn of conversation "market".
            recordEntryExposure(player, session.active.id + "." + session.turnIndex);
            // Called on every turn, so hearing even the first line of a recovery conversation sets
            // its reaction flag and ends its priority.
            markRecoveryReaction(player, session.active.recovery);
            session.turnIndex++;
            // On completion the id is added to history and the cooldown grows with
            // completedThreads: a multiplier of 1.0, 1.5, 2.0 and then 2.5 from the fourth thread
            // on. For example, a base roll of 600 on the third thread in a lonely village with
            // multiplier 1.5 gives 600 × 2.0 × 1.5 = 1800 ticks.
            if (session.turnIndex >= session.active.turns.size()) {
                boolean lonelyConversation = session.active.lonely;
                session.lastCategory = session.active.category;
                rememberConversation(player, session.active.id);
                session.active = null;
                session.turnIndex = 0;
                session.firstSpeaker = null;
                session.previousSpeaker = null;
                int ramp = Math.min(session.completedThreads, 3);
                double multiplier = 1.0 + ramp * 0.5;
                if (lonelyConversation) {
                    multiplier *= config.lonelyCooldownMultiplier;
                }
                session.nextAt = now + Math.round(randomBetween(config.cooldownMinTicks, config.cooldownMaxTicks) * multiplier);
                session.completedThreads++;
            } else {
                // Mid-conversation, the next turn follows after a delay based on the turn's
                // reading time.
                session.nextAt = now + computeReplyDelay(turn);
            }
        }

        // Only sessions of players missing from this sweep are evicted, and only after
        // sessionGraceTicks since they were last seen, so brief exits keep a paused conversation.
        sessions.entrySet().removeIf(entry -> !seen.contains(entry.getKey())
                && now - entry.getValue().lastSeen > config.sessionGraceTicks);
    }

    private List<Villager> nearbyVillagers(ServerPlayer player, int radius) {
        // Box grows by radius horizontally and a fixed 20 vertically; the predicate keeps only
        // entities passing the living check.
        AABB box = player.m_20191_().m_82377_(radius, 20.0, radius);
        return player.m_284548_().m_6443_(Villager.class, box, LivingEntity::m_6084_);
    }

    /**
     * Counts villagers in a separate, usually larger, box; the result is compared with
     * lonelyVillageMaxPopulation, and a count at or below it means lonely.
     */
    private int villagePopulation(ServerPlayer player) {
        AABB box = player.m_20191_().m_82377_(
                config.populationRadius,
                config.populationVerticalRadius,
                config.populationRadius);
        return player.m_284548_().m_6443_(Villager.class, box, LivingEntity::m_6084_).size();
    }

    /**
     * Narrows the eligible list in stages, each applied only if it leaves something: recovery
     * priority, then lonely/populated plus unheard top priority, then rare versus normal, then a
     * different category, then unheard, then the repeat window. Whenever a stage sets
     * priorityLocked, the rare split is skipped.
     */
    private DialogueConfig.Conversation chooseConversation(ServerPlayer player, Session session, boolean forceRare, int villagePopulation) {
        List<DialogueConfig.Conversation> eligible = eligibleConversations(player);
        if (eligible.isEmpty()) {
            return null;
        }
        CompoundTag data = soulRiseData(player);
        List<String> history = conversationHistory(player);
        Set<String> heard = new HashSet<>(history);

        boolean priorityLocked = false;
        String recoveryPriority = "";
        // Recovery order is episode, then act1, then act2; only the first pending flag without a
        // reaction flag is prioritised.
        if (data.m_128471_(EPISODE_PENDING) && !data.m_128471_(EPISODE_REACTION)) {
            recoveryPriority = "episode";
        } else if (data.m_128471_(ACT1_PENDING) && !data.m_128471_(ACT1_REACTION)) {
            recoveryPriority = "act1";
        } else if (data.m_128471_(ACT2_PENDING) && !data.m_128471_(ACT2_REACTION)) {
            recoveryPriority = "act2";
        }
        // force_rare bypasses recovery, lonely and priority narrowing so the rare pool is
        // reachable.
        if (!forceRare && !recoveryPriority.isEmpty()) {
            List<DialogueConfig.Conversation> recovery = new ArrayList<>();
            for (DialogueConfig.Conversation conversation : eligible) {
                if (recoveryPriority.equalsIgnoreCase(conversation.recovery)) {
                    recovery.add(conversation);
                }
            }
            if (!recovery.isEmpty()) {
                eligible = recovery;
                priorityLocked = true;
            }
        }

        boolean lonelyVillage = villagePopulation <= config.lonelyVillageMaxPopulation;
        // In a lonely village only lonely conversations are kept, and the priority ranking is not
        // applied. If none match, neither branch narrows and the rare split decides.
        if (!priorityLocked && !forceRare && lonelyVillage) {
            List<DialogueConfig.Conversation> lonely = new ArrayList<>();
            for (DialogueConfig.Conversation conversation : eligible) {
                if (conversation.lonely) {
                    lonely.add(conversation);
                }
            }
            if (!lonely.isEmpty()) {
                eligible = lonely;
                priorityLocked = true;
            }
        } else if (!priorityLocked && !forceRare) {
            List<DialogueConfig.Conversation> populated = new ArrayList<>();
            for (DialogueConfig.Conversation conversation : eligible) {
                if (!conversation.lonely) {
                    populated.add(conversation);
                }
            }
            if (!populated.isEmpty()) {
                eligible = populated;
            }
            // Only unheard conversations count toward highestPriority, so a priority value of 0 or
            // less never locks, and heard high-priority conversations fall back to normal
            // selection.
            int highestPriority = 0;
            for (DialogueConfig.Conversation conversation : eligible) {
                if (!heard.contains(conversation.id)) {
                    highestPriority = Math.max(highestPriority, conversation.priority);
                }
            }
            if (highestPriority > 0) {
                List<DialogueConfig.Conversation> priority = new ArrayList<>();
                for (DialogueConfig.Conversation conversation : eligible) {
                    if (!heard.contains(conversation.id) && conversation.priority == highestPriority) {
                        priority.add(conversation);
                    }
                }
                if (!priority.isEmpty()) {
                    eligible = priority;
                    priorityLocked = true;
                }
            }
        }

        if (!priorityLocked) {
            List<DialogueConfig.Conversation> rare = new ArrayList<>();
            List<DialogueConfig.Conversation> normal = new ArrayList<>();
            for (DialogueConfig.Conversation conversation : eligible) {
                if (conversation.rare) {
                    rare.add(conversation);
                } else {
                    normal.add(conversation);
                }
            }
            // With force_rare and no rare conversations, normal ones are used instead.
            boolean rollRare = forceRare || (!rare.isEmpty() && random.nextDouble() < config.rareConversationChance);
            if (rollRare && !rare.isEmpty()) {
                eligible = rare;
            } else if (!normal.isEmpty()) {
                eligible = normal;
            }
        }

        // Category avoidance never empties the list: a single candidate, or one where all share
        // the last category, is kept as is.
        if (session.lastCategory != null && eligible.size() > 1) {
            List<DialogueConfig.Conversation> differentCategory = new ArrayList<>();
            for (DialogueConfig.Conversation conversation : eligible) {
                if (!session.lastCategory.equals(conversation.category)) {
                    differentCategory.add(conversation);
                }
            }
            if (!differentCategory.isEmpty()) {
                eligible = differentCategory;
            }
        }

        List<DialogueConfig.Conversation> unseen = new ArrayList<>();
        for (DialogueConfig.Conversation conversation : eligible) {
            if (!heard.contains(conversation.id)) {
                unseen.add(conversation);
            }
        }
        if (!unseen.isEmpty()) {
            return weightedChoice(unseen, history);
        }

        // Gradually relaxes the repeat rule. With 10 history entries and a window of 4, the cutoff
        // is 6, so only conversations last heard at index 5 or earlier qualify. If none do, the
        // window shrinks, and at window 0 every heard conversation qualifies.
        int window = Math.min(config.hardRepeatWindow, history.size());
        List<DialogueConfig.Conversation> candidates = new ArrayList<>();
        while (window >= 0 && candidates.isEmpty()) {
            int cutoff = history.size() - window;
            for (DialogueConfig.Conversation conversation : eligible) {
                int last = lastIndexOf(history, conversation.id);
                if (last < cutoff) {
                    candidates.add(conversation);
                }
            }
            if (candidates.isEmpty()) {
                window--;
            }
        }
        // Reached when the window starts negative, since the loop then never runs.
        if (candidates.isEmpty()) {
            candidates.addAll(eligible);
        }
        return weightedChoice(candidates, history);
    }

    private List<DialogueConfig.Conversation> eligibleConversations(ServerPlayer player) {
        CompoundTag data = soulRiseData(player);
        int victories = victoryCount(data);
        // Days are the level time value floor-divided by 24000, so times 0 through 23999 are day
        // 0.
        int currentDay = (int) Math.floorDiv(player.m_284548_().m_46468_(), 24000L);
        List<DialogueConfig.Conversation> eligible = new ArrayList<>();
        for (DialogueConfig.Conversation conversation : config.conversations) {
            // Null entries and conversations without turns are never eligible, which lets the tick
            // handler index turns safely.
            if (conversation != null && conversation.turns != null && !conversation.turns.isEmpty()
                    && passesGates(data, currentDay, victories, conversation)) {
                eligible.add(conversation);
            }
        }
        return eligible;
    }

    /**
     * Roulette selection: roll in [0, total), then subtract each weight until the roll reaches
     * zero or below. The final return covers floating-point leftovers.
     */
    private DialogueConfig.Conversation weightedChoice(List<DialogueConfig.Conversation> conversations, List<String> history) {
        if (conversations.size() == 1) {
            return conversations.get(0);
        }
        double total = 0.0;
        for (DialogueConfig.Conversation conversation : conversations) {
            total += effectiveWeight(conversation, history);
        }
        double roll = random.nextDouble() * total;
        for (DialogueConfig.Conversation conversation : conversations) {
            roll -= effectiveWeight(conversation, history);
            if (roll <= 0.0) {
                return conversation;
            }
        }
        return conversations.get(conversations.size() - 1);
    }

    private double effectiveWeight(DialogueConfig.Conversation conversation, List<String> history) {
        // A weight floor of 0.01 keeps zero or negative weights selectable. Heard conversations
        // gain 1 + age/12, capped at 4, where age counts completions since the last hearing: age 0
        // gives ×1, age 12 gives ×2, and age 36 or more gives ×4. Never-heard conversations keep
        // their base weight.
        double weight = Math.max(0.01, conversation.weight);
        int last = lastIndexOf(history, conversation.id);
        if (last < 0) {
            return weight;
        }
        int age = history.size() - 1 - last;
        return weight * Math.min(4.0, 1.0 + age / 12.0);
    }

    /**
     * All gates must pass. Negative min/max values disable the victory and day bounds, and an
     * empty requireStringKey or dayKey disables those checks.
     */
    private boolean passesGates(CompoundTag data, int currentDay, int victories, DialogueConfig.Conversation conversation) {
        for (String key : conversation.requireTrue) {
            if (!data.m_128471_(key)) {
                return false;
            }
        }
        for (String key : conversation.requireFalse) {
            if (data.m_128471_(key)) {
                return false;
            }
        }
        if (!conversation.requireStringKey.isEmpty()
                && !conversation.requireStringValue.equals(data.m_128461_(conversation.requireStringKey))) {
            return false;
        }
        if (conversation.minVictories >= 0 && victories < conversation.minVictories) {
            return false;
        }
        if (conversation.maxVictories >= 0 && victories > conversation.maxVictories) {
            return false;
        }
        if (!conversation.dayKey.isEmpty()) {
            long stored = data.m_128454_(conversation.dayKey);
            // The stored day is kept as day + 1 so that 0 means unset. Stored 6 means day 5, so on
            // day 8 daysSince is 3. An unset key gives 0, so any minDaysSince above 0 fails.
            // Stored days in the future clamp to 0.
            int daysSince = stored > 0L ? Math.max(0, currentDay - (int) (stored - 1L)) : 0;
            if (conversation.minDaysSince >= 0 && daysSince < conversation.minDaysSince) {
                return false;
            }
            if (conversation.maxDaysSince >= 0 && daysSince > conversation.maxDaysSince) {
                return false;
            }
        }
        return true;
    }

    private int victoryCount(CompoundTag data) {
        int count = 0;
        for (String key : VICTORY_KEYS) {
            if (data.m_128471_(key)) {
                count++;
            }
        }
        return count;
    }

    private int computeReplyDelay(DialogueConfig.Turn turn) {
        // An explicit per-turn delay wins but is still clamped to the reply range.
        if (turn.delayAfterTicks > 0) {
            return clamp(turn.delayAfterTicks, config.replyMinTicks, config.replyMaxTicks);
        }
        String text = turn.text == null ? "" : turn.text.trim();
        int words = text.isEmpty() ? 1 : text.split("\\s+").length;
        // 1200 ticks per minute, so 12 words at 240 words per minute is 60 ticks. Blank text
        // counts as one word.
        double readingTicks = words * 1200.0 / config.readingWordsPerMinute;
        int delay = config.replyBaseTicks + (int) Math.round(readingTicks);
        // Questions get a reply 4 ticks sooner.
        if (text.endsWith("?")) {
            delay -= 4;
        }
        int sentenceBreaks = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                sentenceBreaks++;
            }
        }
        // Adds 4 ticks per extra sentence mark, capped at 10: two marks add 4, three add 8, four
        // or more add 10. Marks are counted character by character, so "..." counts as three.
        if (sentenceBreaks > 1) {
            delay += Math.min(10, (sentenceBreaks - 1) * 4);
        }
        if (config.replyJitterTicks > 0) {
            delay += randomBetween(-config.replyJitterTicks, config.replyJitterTicks);
        }
        return clamp(delay, config.replyMinTicks, config.replyMaxTicks);
    }

    /**
     * If min exceeds max, min wins, because the outer max is applied last.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Mode "first" or "same" returns that earlier speaker if still nearby, otherwise falls through
     * to a random pick. "new" (also used for null) excludes the previous speaker unless that
     * empties the list. Any other mode picks from all villagers at random.
     */
    private Villager chooseSpeaker(List<Villager> villagers, Session session, String mode) {
        if (villagers.isEmpty()) {
            return null;
        }
        // The mode is case-insensitive.
        String normalized = mode == null ? "new" : mode.toLowerCase();
        if ("first".equals(normalized) && session.firstSpeaker != null) {
            Villager first = findVillager(villagers, session.firstSpeaker);
            if (first != null) {
                return first;
            }
        }
        if ("same".equals(normalized) && session.previousSpeaker != null) {
            Villager same = findVillager(villagers, session.previousSpeaker);
            if (same != null) {
                return same;
            }
        }
        List<Villager> candidates = new ArrayList<>();
        for (Villager villager : villagers) {
            if ("new".equals(normalized) && session.previousSpeaker != null && session.previousSpeaker.equals(villager.m_20148_())) {
                continue;
            }
            candidates.add(villager);
        }
        if (candidates.isEmpty()) {
            candidates.addAll(villagers);
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    private Villager findVillager(List<Villager> villagers, UUID uuid) {
        for (Villager villager : villagers) {
            if (villager.m_20148_().equals(uuid)) {
                return villager;
            }
        }
        return null;
    }

    private void sendLine(ServerPlayer player, Villager villager, String text) {
        Component customName = villager.m_7770_();
        // Uses the custom name when present, otherwise the second name call, so the chat line
        // reads "[label] text" with a dark gray label and white text.
        String label = customName != null ? customName.getString() : villager.m_7755_().getString();
        Component message = Component.m_237113_("[" + label + "] ")
                .m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE));
        player.m_213846_(message);
    }

    /**
     * A reaction flag is set only when its pending flag is set, so recovery conversations heard
     * without a pending state leave no mark.
     */
    private void markRecoveryReaction(ServerPlayer player, String recovery) {
        CompoundTag data = soulRiseData(player);
        if ("act1".equalsIgnoreCase(recovery) && data.m_128471_(ACT1_PENDING)) {
            data.m_128379_(ACT1_REACTION, true);
        }
        if ("act2".equalsIgnoreCase(recovery) && data.m_128471_(ACT2_PENDING)) {
            data.m_128379_(ACT2_REACTION, true);
        }
        if ("episode".equalsIgnoreCase(recovery) && data.m_128471_(EPISODE_PENDING)) {
            data.m_128379_(EPISODE_REACTION, true);
        }
    }

    // Prefers KubeJS persistent data when its accessor is present, otherwise Forge persistent data.
    private CompoundTag soulRiseData(ServerPlayer player) {
        // The reflective lookup runs once per server run, on whichever player first needs data,
        // and the result is logged once.
        if (!kubePersistentLookupAttempted) {
            kubePersistentLookupAttempted = true;
            try {
                kubePersistentDataMethod = player.getClass().getMethod("kjs$getPersistentData");
                SoulRiseDialogue.LOGGER.info("SoulRise Dialogue attached temporary KubeJS persistent-data bridge");
            } catch (ReflectiveOperationException exception) {
                SoulRiseDialogue.LOGGER.warn("KubeJS persistent-data bridge unavailable; using Forge persistent data");
            }
        }
        if (kubePersistentDataMethod != null) {
            try {
                Object value = kubePersistentDataMethod.invoke(player);
                // A non-CompoundTag return falls through to Forge persistent data, as does an
                // invocation failure after it is logged. Recovery and gate flags come from here,
                // but both history lists always use Forge persistent data directly.
                if (value instanceof CompoundTag tag) {
                    return tag;
                }
            } catch (ReflectiveOperationException exception) {
                SoulRiseDialogue.LOGGER.error("Failed to read KubeJS persistent data for {}", player.m_36316_().getName(), exception);
            }
        }
        return player.getPersistentData();
    }

    /**
     * Appends to the stored list and drops from the front until it fits historyLimit: with a limit
     * of 3, [a,b,c] plus d becomes [b,c,d]. A limit of 0 or less leaves the list empty. The list
     * is worked on as a copy, then stored back under the key.
     */
    private void recordEntryExposure(ServerPlayer player, String entryId) {
        ListTag history = player.getPersistentData().m_128437_(ENTRY_HISTORY_KEY, 8);
        ListTag copy = history.m_6426_();
        copy.add(StringTag.m_129297_(entryId));
        while (copy.size() > config.historyLimit) {
            copy.remove(0);
        }
        player.getPersistentData().m_128365_(ENTRY_HISTORY_KEY, copy);
    }

    /**
     * Returns ids oldest first; an absent key gives an empty list.
     */
    private List<String> conversationHistory(ServerPlayer player) {
        ListTag tag = player.getPersistentData().m_128437_(CONVERSATION_HISTORY_KEY, 8);
        List<String> result = new ArrayList<>(tag.size());
        for (int i = 0; i < tag.size(); i++) {
            result.add(tag.m_128778_(i));
        }
        return result;
    }

    /**
     * Same bounded-append rule as recordEntryExposure, applied to completed conversation ids.
     */
    private void rememberConversation(ServerPlayer player, String id) {
        ListTag history = player.getPersistentData().m_128437_(CONVERSATION_HISTORY_KEY, 8);
        ListTag copy = history.m_6426_();
        copy.add(StringTag.m_129297_(id));
        while (copy.size() > config.historyLimit) {
            copy.remove(0);
        }
        player.getPersistentData().m_128365_(CONVERSATION_HISTORY_KEY, copy);
    }

    /**
     * Scans from the end so the most recent occurrence is found; -1 means never heard.
     */
    private int lastIndexOf(List<String> history, String id) {
        for (int i = history.size() - 1; i >= 0; i--) {
            if (id.equals(history.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inclusive range: 100 and 200 give nextInt(101), so 100 to 200. A reversed or equal range
     * returns min.
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Also reloads config and forces the KubeJS accessor to be probed again, since player
        // classes may differ between server runs.
        sessions.clear();
        lastSweepTick = Long.MIN_VALUE;
        config = DialogueConfig.load();
        kubePersistentDataMethod = null;
        kubePersistentLookupAttempted = false;
    }

    /**
     * Clears the same runtime state as start, except the config, which is reloaded on the next
     * start.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        sessions.clear();
        lastSweepTick = Long.MIN_VALUE;
        kubePersistentDataMethod = null;
        kubePersistentLookupAttempted = false;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // All subcommands require permission level 2 and act on the command source's own player.
        dispatcher.register(Commands.m_82127_("soulrise_dialogue")
                .then(Commands.m_82127_("force").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            player.m_20049_(FORCE_TAG);
                            context.getSource().m_288197_(() -> Component.m_237113_("SoulRise Dialogue: forced next thread."), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("force_rare").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            player.m_20049_(FORCE_RARE_TAG);
                            context.getSource().m_288197_(() -> Component.m_237113_("SoulRise Dialogue: forced next rare conversation."), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("state").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            Session session = sessions.get(player.m_20148_());
                            // The state report runs the same villager, population and eligibility
                            // checks as a sweep, without changing any state.
                            int villagers = nearbyVillagers(player, config.speakerRadius).size();
                            int population = villagePopulation(player);
                            boolean lonelyVillage = population <= config.lonelyVillageMaxPopulation;
                            String active = session != null && session.active != null ? session.active.id : "none";
                            int turn = session == null ? 0 : session.turnIndex;
                            List<DialogueConfig.Conversation> eligible = eligibleConversations(player);
                            List<String> history = conversationHistory(player);
                            Set<String> heard = new HashSet<>(history);
                            int unheard = 0;
                            for (DialogueConfig.Conversation conversation : eligible) {
                                if (!heard.contains(conversation.id)) {
                                    unheard++;
                                }
                            }
                            // Copied to a final local so the message lambda can capture it.
                            int unheardCount = unheard;
                            context.getSource().m_288197_(() -> Component.m_237113_("SoulRise Dialogue: village=" + player.m_284548_().m_8802_(player.m_20183_())
                                    + " villagers=" + villagers
                                    + " population=" + population
                                    + " lonely=" + lonelyVillage
                                    + " loaded=" + config.conversations.size()
                                    + " eligible=" + eligible.size()
                                    + " unheard=" + unheardCount
                                    + " history=" + history.size()
                                    + " active=" + active
                                    + " turn=" + turn), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            // Reload clears every session, so all players restart with arrival
                            // delays; lastSweepTick and history are kept. The message goes to
                            // operators because broadcast is true.
                            config = DialogueConfig.load();
                            sessions.clear();
                            context.getSource().m_288197_(() -> Component.m_237113_("SoulRise Dialogue: config reloaded; sessions reset."), true);
                            return 1;
                        }))
                .then(Commands.m_82127_("reset_history").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            // Removes both history lists and the session but not recovery or gate
                            // flags, so recovery priority still applies afterwards.
                            player.getPersistentData().m_128473_(CONVERSATION_HISTORY_KEY);
                            player.getPersistentData().m_128473_(ENTRY_HISTORY_KEY);
                            sessions.remove(player.m_20148_());
                            context.getSource().m_288197_(() -> Component.m_237113_("SoulRise Dialogue: native dialogue history cleared."), true);
                            return 1;
                        })));
    }
}
