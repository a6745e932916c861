/*
 * Drives the mod through Host to check how the config is tidied and which conversation and
 * speakers a sweep picks. Each test writes a small config with conv, sets flags, history or day
 * time in the player's persistent data, ticks the server or forces threads, and then checks the
 * spoken texts, the state report or the flags left behind. Host fixes all timings and sets the
 * rare chance to 0, so in each test only the rule under test decides what is said.
 */
package io.github.galsario.soulrisedialogue;

import static io.github.galsario.soulrisedialogue.Host.conv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;

/** The config rules and the rules that choose a conversation and its speakers. */
class ChoiceRulesTest {
    @Test
    void normalizeClampsEachBoundAgainstTheOnesBeforeIt() {
        // Each bound is given a value below its floor or out of order, so that normalize has to
        // move every one of them.
        DialogueConfig config = new DialogueConfig();
        config.scanIntervalTicks = 0;
        config.arrivalMinTicks = -5;
        config.arrivalMaxTicks = -9;
        config.replyMinTicks = 0;
        config.replyMaxTicks = 50;
        config.cooldownMinTicks = 0;
        config.cooldownMaxTicks = 0;
        config.speakerRadius = 1;
        config.populationRadius = 0;
        config.historyLimit = 3;
        config.hardRepeatWindow = 50;
        config.lonelyCooldownMultiplier = 9;
        config.rareConversationChance = 1;
        config.normalize();
        // The expected values show the order of the clamps. The maximum arrival -9 becomes 1,
        // never below the minimum. populationRadius 0 becomes 8, the speaker radius.
        // cooldownMinTicks 0 ends at 50, the same as replyMaxTicks. hardRepeatWindow 50 drops to
        // 15, one below historyLimit 16.
        assertEquals(List.of(1, 1, 1, 1, 50, 50, 50, 8, 8, 16, 15),
                List.of(config.scanIntervalTicks, config.arrivalMinTicks, config.arrivalMaxTicks, config.replyMinTicks,
                        config.replyMaxTicks, config.cooldownMinTicks, config.cooldownMaxTicks, config.speakerRadius,
                        config.populationRadius, config.historyLimit, config.hardRepeatWindow));
        // Both doubles are held to a ceiling: the multiplier 9 gives 5.0 and the chance 1 gives
        // 0.25.
        assertEquals(List.of(5.0, 0.25), List.of(config.lonelyCooldownMultiplier, config.rareConversationChance));
        // A second normalize on the same object shows the repeat window also has a floor of 4.
        config.hardRepeatWindow = 1;
        config.normalize();
        assertEquals(4, config.hardRepeatWindow);
    }

    @Test
    void malformedOrEmptyConfigFallsBackAndLeavesTheFileAlone() throws Exception {
        // A truncated document and a valid one with an empty conversations array are both treated
        // as unusable.
        for (String broken : List.of("{\"conversations\": [", "{\"scanIntervalTicks\": 3, \"conversations\": []}")) {
            Host.writeConfig(broken);
            DialogueConfig config = DialogueConfig.load();
            assertEquals("fallback", config.conversations.get(0).id);
            // The fallback is used only in memory; the broken file must stay byte for byte as
            // written.
            assertEquals(broken, Files.readString(DialogueConfig.PATH));
        }
    }

    @Test
    void gatesReadFlagsStringsVictoriesAndDays() throws Exception {
        String gated = String.join(",",
                conv("a", "\"requireTrue\":[\"k\"],", "A."),
                conv("b", "\"requireFalse\":[\"k\"],", "B."),
                conv("c", "\"requireStringKey\":\"s\",\"requireStringValue\":\"v\",", "C."),
                conv("d", "\"minVictories\":2,", "D."),
                conv("e", "\"maxVictories\":0,", "E."),
                conv("f", "\"dayKey\":\"met\",\"minDaysSince\":4,", "F."),
                conv("g", "\"dayKey\":\"met\",\"maxDaysSince\":1,", "G."));
        // With no flags set, only the conversations whose gates ask for an absence pass: b, e and
        // g.
        Host host = new Host("", gated, "Anna", "Bram");
        assertTrue(host.state().contains(" eligible=3 "), "b, e and g pass with no flags");
        CompoundTag data = host.player.getPersistentData();
        data.m_128379_("k", true);
        data.putString("s", "v");
        // These two soulrise_ flags count as victories, so d's minVictories of 2 passes and e's
        // maximum of 0 fails.
        data.m_128379_("soulrise_e1_mutant_creeper", true);
        data.m_128379_("soulrise_tier2_dead_king", true);
        data.putLong("met", 2);
        // Five whole days of 24000 ticks puts the clock in day 5, so f's minimum of 4 days passes
        // and g's maximum of 1 fails.
        host.level.setDayTime(5 * 24000L + 100);
        assertTrue(host.state().contains(" eligible=4 "), "a, c, d and f pass: met on day 1, four days ago");
    }

    @Test
    void recoveryGoesEpisodeThenAct1ThenAct2AndIsMarkedOnTheFirstLine() throws Exception {
        // plain has the highest priority but comes last, so any pending recovery outranks
        // priority.
        Host host = new Host("\"replyMinTicks\":50,\"replyMaxTicks\":50,", String.join(",",
                conv("plain", "\"priority\":5,", "Plain."),
                conv("a2", "\"recovery\":\"act2\",", "Act two."),
                conv("a1", "\"recovery\":\"act1\",", "Act one."),
                conv("ep", "\"recovery\":\"episode\",", "Episode.", "Over.")), "Anna", "Bram");
        CompoundTag data = host.player.getPersistentData();
        for (String pending : List.of("episode_resolution", "act1_recovery", "act2_recovery")) {
            data.m_128379_("soulrise_e1_" + pending + "_pending", true);
        }
        // The episode marker is set after the first line alone, before "Over." is spoken.
        host.ticks(2);
        assertTrue(data.m_128471_("soulrise_e1_episode_resolution_reaction_heard"));
        host.force();
        host.force();
        host.force();
        host.force();
        assertEquals(List.of("Episode.", "Over.", "Act one.", "Act two.", "Plain."), host.texts());
        assertTrue(data.m_128471_("soulrise_e1_act2_recovery_reaction_heard"));
    }

    @Test
    void populatedVillagesFollowPriorityAndLonelyOnesTheirOwnConversations() throws Exception {
        // The lonely conversation has the highest priority but is skipped while two villagers
        // live, and the weight 1000 of "none" never beats a priority.
        Host host = new Host("", String.join(",",
                conv("alone", "\"lonely\":true,\"priority\":3,", "Alone."),
                conv("low", "\"priority\":1,", "Low."),
                conv("high", "\"priority\":2,", "High."),
                conv("none", "\"weight\":1000,", "None.")), "Anna", "Bram");
        host.ticks(2);
        host.force();
        // Population drops to 1, the lonelyVillageMaxPopulation in Host.BASE, so the village now
        // counts as lonely.
        host.villagers.get("Bram").kill();
        host.force();
        assertEquals(List.of("High.", "Low.", "Alone."), host.texts());
    }

    @Test
    void rareOnesNeedTheRollAndForceRareFallsBackToNormal() throws Exception {
        // With the rare chance at 0, a weight of 1000 does not let a rare conversation in.
        Host rolled = new Host("", conv("odd", "\"rare\":true,\"weight\":1000,", "Odd.") + "," + conv("plain", "", "Plain."), "Anna", "Bram");
        rolled.ticks(2);
        assertEquals(List.of("Plain."), rolled.texts());
        // An arrival of 500 ticks means the one tick after force_rare can only speak a forced
        // thread.
        Host forced = new Host("\"arrivalMinTicks\":500,\"arrivalMaxTicks\":500,", conv("plain", "", "Plain."), "Anna", "Bram");
        forced.run("force_rare");
        forced.ticks(1);
        assertEquals(List.of("Plain."), forced.texts());
        // The force_rare tag is gone from the player's tag set once used, even though no rare
        // conversation existed.
        assertFalse(forced.player.m_19880_().contains("soulrise_dialogue_debug_force_rare"));
    }

    @Test
    void theNextConversationComesFromAnotherCategory() throws Exception {
        // first wins on priority. After it, same is barred by its category x despite weight 1000,
        // leaving other.
        Host host = new Host("", String.join(",",
                conv("first", "\"category\":\"x\",\"priority\":1,", "First."),
                conv("same", "\"category\":\"x\",\"weight\":1000,", "Same."),
                conv("other", "\"category\":\"y\",", "Other.")), "Anna", "Bram");
        host.ticks(2);
        host.force();
        assertEquals(List.of("First.", "Other."), host.texts());
    }

    @Test
    void unheardComeFirstThenTheRepeatWindowOutweighsWeight() throws Exception {
        Host host = new Host("\"hardRepeatWindow\":4,", String.join(",",
                conv("a", "\"priority\":1,", "A."),
                conv("b", "", "B."),
                conv("c", "\"weight\":1000,", "C.")), "Anna", "Bram");
        // c and four unknown ids fill the stored history, so a and b are the only unheard
        // conversations.
        ListTag heard = new ListTag();
        for (String id : List.of("c", "x1", "x2", "x3", "x4")) {
            heard.add(StringTag.m_129297_(id));
        }
        host.player.getPersistentData().m_128365_("soulrise_dialogue_conversation_history_v2", heard);
        host.ticks(2);
        host.force();
        host.force();
        host.force();
        // c waits until both unheard ones are spoken. Once all three are heard, the c just spoken
        // loses to a despite its weight.
        assertEquals(List.of("A.", "B.", "C.", "A."), host.texts());
    }

    @Test
    void speakerModesKeepOrChangeTheVillager() throws Exception {
        String turns = "{\"id\":\"modes\",\"turns\":[{\"text\":\"0\"},{\"speaker\":\"same\",\"text\":\"1\"},"
                + "{\"speaker\":\"new\",\"text\":\"2\"},{\"speaker\":\"first\",\"text\":\"3\"}]}";
        // Three villagers let the "new" turn pick someone other than the last two speakers.
        Host host = new Host("", turns, "Anna", "Bram", "Cato");
        host.ticks(5);
        List<String> speakers = new ArrayList<>();
        for (String line : host.chat) {
            // Each chat line is "[name] text", so the speaker is everything before the first ']'.
            speakers.add(line.substring(0, line.indexOf(']')));
        }
        assertEquals(4, speakers.size());
        assertEquals(speakers.get(0), speakers.get(1));
        assertNotEquals(speakers.get(1), speakers.get(2));
        assertEquals(speakers.get(0), speakers.get(3));
    }
}
