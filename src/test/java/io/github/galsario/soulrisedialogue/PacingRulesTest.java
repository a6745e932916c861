/*
 * Checks how long the engine waits between lines and threads, and when it keeps, waits on or drops
 * a player's session. Each test ticks a Host and measures the ticks between chat lines with gaps,
 * or reads the session from the state line after moving villagers or the player. TWO_LINES gives a
 * 40-tick reply and a 30-tick grace, so a two-line thread is still at turn 1 when the tests
 * interfere.
 */
package io.github.galsario.soulrisedialogue;

import static io.github.galsario.soulrisedialogue.Host.conv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The rules that time the lines and keep or drop a player's session. */
class PacingRulesTest {
    private static final String TWO_LINES = "\"replyMinTicks\":40,\"replyMaxTicks\":40,\"sessionGraceTicks\":30,";

    /**
     * n chat lines give n - 1 gaps, each the ticks between a line and the one before it.
     */
    private static List<Integer> gaps(Host host) {
        List<Integer> gaps = new ArrayList<>();
        for (int i = 1; i < host.chatTicks.size(); i++) {
            gaps.add(host.chatTicks.get(i) - host.chatTicks.get(i - 1));
        }
        return gaps;
    }

    @Test
    void replyDelayCountsWordsQuestionsAndBreaksWithinTheBounds() throws Exception {
        String turns = "{\"id\":\"pace\",\"turns\":[{\"text\":\"a b c\"},{\"text\":\"a b?\"},{\"text\":\"a. b. c.\"},"
                + "{\"text\":\"a b c d e f g h\"},{\"text\":\"a\",\"delayAfterTicks\":5},{\"text\":\"end\"}]}";
        Host host = new Host("\"replyMinTicks\":10,\"replyMaxTicks\":60,\"replyBaseTicks\":10,\"readingWordsPerMinute\":120,",
                turns, "Anna", "Bram");
        host.ticks(200);
        // 40 is the base 10 plus 3 words at 10 ticks each, at 120 words a minute and 20 ticks a
        // second. A question shortens two words to 26, and breaks lengthen three words to 48.
        // Eight words would give 90, which is held to the maximum of 60. The explicit 5 is raised
        // to the 10 minimum.
        assertEquals(List.of(40, 26, 48, 60, 10), gaps(host));
    }

    @Test
    void cooldownGrowsWithThreadsAndLonelyVillagesWaitLonger() throws Exception {
        Host populated = new Host("", conv("again", "", "Again."), "Anna", "Bram");
        populated.ticks(960);
        // Each thread is one line, so the gaps are the cooldowns. They start at 100 and grow by 50
        // per thread until they stop at 250.
        assertEquals(List.of(100, 150, 200, 250, 250), gaps(populated));
        Host lonely = new Host("\"lonelyCooldownMultiplier\":2,", conv("alone", "\"lonely\":true,", "Alone."), "Anna");
        lonely.ticks(510);
        // With the multiplier at 2, the lonely gaps are the populated ones doubled: 100 and 150
        // become 200 and 300.
        assertEquals(List.of(200, 300), gaps(lonely));
    }

    @Test
    void withNoVillagerInRangeTheConversationWaitsAtItsTurn() throws Exception {
        Host host = new Host(TWO_LINES, conv("talk", "", "One.", "Two."), "Anna", "Bram");
        host.ticks(2);
        // At x 12 the villagers are beyond the speaker radius of 8 but within the population
        // radius of 16, so the village is still populated.
        host.villagers.values().forEach(villager -> villager.moveTo(host.level, 12, 64, 0));
        host.ticks(60);
        String state = host.state();
        // After 60 ticks, more than both the reply and the grace, the thread still waits at turn
        // 1.
        assertTrue(state.contains(" villagers=0 population=2 lonely=false ") && state.endsWith("active=talk turn=1"));
        host.villagers.values().forEach(villager -> villager.moveTo(host.level, 3, 64, 0));
        host.ticks(20);
        assertEquals(List.of("One.", "Two."), host.texts());
    }

    @Test
    void aLonelyChangeDropsTheConversationForANewOne() throws Exception {
        Host host = new Host(TWO_LINES, conv("talk", "", "One.", "Two.") + "," + conv("alone", "\"lonely\":true,", "Alone."),
                "Anna", "Bram");
        host.ticks(2);
        // Killing Bram after the first line makes the village lonely, and "Two." is never spoken.
        host.villagers.get("Bram").kill();
        host.ticks(40);
        assertEquals(List.of("One.", "Alone."), host.texts());
    }

    @Test
    void leavingTheVillageKeepsTheSessionUntilTheGraceRunsOut() throws Exception {
        Host host = new Host(TWO_LINES, conv("talk", "", "One.", "Two."), "Anna", "Bram");
        host.ticks(2);
        // x 100 is outside the village box, which spans -32 to 32.
        host.player.moveTo(host.level, 100, 64, 0);
        host.ticks(30);
        assertTrue(host.state().endsWith("active=talk turn=1"));
        // The session stays for the 30 grace ticks and goes on the 31st.
        host.ticks(1);
        assertTrue(host.state().endsWith("active=none turn=0"));
    }

    @Test
    void aDimensionChangeDropsTheSessionAtOnce() throws Exception {
        Host host = new Host(TWO_LINES, conv("talk", "", "One.", "Two."), "Anna", "Bram");
        host.ticks(2);
        // One tick in another dimension is enough; returning at once does not bring the session
        // back.
        host.player.moveTo(new ServerLevel("the_nether"), 0.5, 64, 0.5);
        host.ticks(1);
        host.player.moveTo(host.level, 0.5, 64, 0.5);
        assertTrue(host.state().endsWith("active=none turn=0"));
    }
}
