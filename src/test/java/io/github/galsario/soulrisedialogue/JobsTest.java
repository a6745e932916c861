/*
 * Checks each job the mod offers, from loading and config handling to speaking, history, the debug
 * commands and KubeJS data, by building a Host, ticking its server or running /soulrise_dialogue,
 * and reading the chat, the state line and the persistent data. Host's static block constructs the
 * mod once for the whole JVM, so every Host reuses that one engine, and each new Host posts
 * command registration and server start again. Several tests use a 50-tick reply so that a thread
 * is still at turn 1 when the state is read.
 */
package io.github.galsario.soulrisedialogue;

import static io.github.galsario.soulrisedialogue.Host.conv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.StandInServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

/** One test a job, through the mod as the host drives it. */
class JobsTest {
    /**
     * Two lines, so both villagers must speak.
     */
    private static final String GREET = conv("greet", "", "Morning.", "Good morning to you.");
    /**
     * Arrival at 500 ticks keeps a thread from starting on its own within these tests' few ticks.
     */
    private static final String SLOW = "\"arrivalMinTicks\":500,\"arrivalMaxTicks\":500,";

    @Test
    void modLoadRegistersTheEngineOnTheEventBus() throws Exception {
        // Constructing a Host makes sure the mod is loaded and a config exists; the dispatcher
        // below is a fresh one.
        new Host("", GREET);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // The source has no player yet reload returns 1, so reload runs without asking for a
        // player.
        assertEquals(1, dispatcher.execute("soulrise_dialogue reload", new CommandSourceStack(null, 2)));
    }

    @Test
    void missingConfigWritesAndUsesTheFallback() throws Exception {
        // With null conversations no file exists at start, and BASE's fixed timings are not
        // applied either, which is why it takes 200 ticks.
        Host host = new Host("", null, "Anna", "Bram");
        assertTrue(Files.readString(DialogueConfig.PATH).contains("\"id\": \"fallback\""));
        host.ticks(200);
        assertEquals(List.of("The village has been quiet today.", "Quiet is not always bad news."), host.texts());
    }

    @Test
    void serverStopClearsSessionsAndStartReloadsTheConfig() throws Exception {
        Host host = new Host("\"replyMinTicks\":50,\"replyMaxTicks\":50,", GREET, "Anna", "Bram");
        host.ticks(2);
        // The 50-tick reply leaves greet after its first line, at turn 1.
        assertTrue(host.state().endsWith("active=greet turn=1"));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        assertTrue(host.state().endsWith("active=none turn=0"));
        Host.writeConfig("{" + Host.BASE + "\"conversations\":[" + conv("other", "", "Changed.") + "]}");
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        host.ticks(2);
        // Index 1, because "Morning." from before the stop is still in chat at index 0.
        assertEquals("Changed.", host.texts().get(1));
    }

    @Test
    void ambientConversationIsSpokenByTwoVillagersAndRemembered() throws Exception {
        Host host = new Host("", GREET, "Anna", "Bram");
        host.ticks(3);
        assertEquals(2, host.chat.size());
        // Arrival and reply are 1 tick, so both lines fit in three ticks.
        assertTrue(host.chat.get(0).matches("\\[(Anna|Bram)] Morning\\."));
        assertTrue(host.chat.get(1).matches("\\[(Anna|Bram)] Good morning to you\\."));
        // Both names have four letters, so the first five characters are "[" and the speaker's
        // name.
        assertNotEquals(host.chat.get(0).substring(0, 5), host.chat.get(1).substring(0, 5));
        // The native history keeps one entry per line as id.turn, and the v2 history one entry per
        // conversation.
        assertEquals(List.of("greet.0", "greet.1"), host.history("soulrise_dialogue_history_native_v1"));
        assertEquals(List.of("greet"), host.history("soulrise_dialogue_conversation_history_v2"));
    }

    @Test
    void forceStartsAThreadOnTheNextSweep() throws Exception {
        Host host = new Host(SLOW, GREET, "Anna", "Bram");
        host.ticks(5);
        assertTrue(host.chat.isEmpty());
        host.force();
        // The command feedback comes first in chat, then the forced first line in the next tick.
        assertEquals(List.of("SoulRise Dialogue: forced next thread.", "Morning."), List.of(host.chat.get(0), host.texts().get(0)));
    }

    @Test
    void forceRarePicksARareConversation() throws Exception {
        // The rare chance is 0 here, so only force_rare can bring odd.
        Host host = new Host(SLOW, conv("plain", "", "Plain.") + "," + conv("odd", "\"rare\":true,", "Odd."), "Anna", "Bram");
        host.run("force_rare");
        host.ticks(1);
        assertEquals("SoulRise Dialogue: forced next rare conversation.", host.chat.get(0));
        assertEquals(List.of("Odd."), host.texts());
    }

    @Test
    void stateReportsTheSession() throws Exception {
        Host host = new Host("\"replyMinTicks\":50,\"replyMaxTicks\":50,", GREET, "Anna", "Bram");
        host.ticks(2);
        assertEquals("SoulRise Dialogue: village=true villagers=2 population=2 lonely=false loaded=1 eligible=1 unheard=1"
                + " history=0 active=greet turn=1", host.state());
    }

    @Test
    void reloadReadsTheConfigAndResetsSessions() throws Exception {
        Host host = new Host("\"replyMinTicks\":50,\"replyMaxTicks\":50,", GREET, "Anna", "Bram");
        host.ticks(2);
        Host.writeConfig("{" + Host.BASE + "\"conversations\":[" + GREET + "," + conv("other", "", "Hm.") + "]}");
        host.run("reload");
        assertEquals("SoulRise Dialogue: config reloaded; sessions reset.", host.last());
        // history=0 and unheard=2 show that reload resets the session and keeps no stored history.
        assertTrue(host.state().contains(" loaded=2 eligible=2 unheard=2 history=0 active=none turn=0"));
    }

    @Test
    void resetHistoryRemovesBothHistories() throws Exception {
        Host host = new Host("", GREET, "Anna", "Bram");
        host.ticks(3);
        host.run("reset_history");
        assertEquals("SoulRise Dialogue: native dialogue history cleared.", host.last());
        assertEquals(List.of(), host.history("soulrise_dialogue_history_native_v1"));
        // unheard=1 shows that the conversation history is cleared along with the native one.
        assertTrue(host.state().contains(" unheard=1 history=0 active=none"));
    }

    @Test
    void kubeJsDataHoldsTheSoulRiseFlags() throws Exception {
        Host host = new Host("", conv("plain", "", "Plain.") + "," + conv("back", "\"recovery\":\"act1\",", "Welcome back."),
                true, "Anna", "Bram");
        StandInServer.KubePlayer player = (StandInServer.KubePlayer) host.player;
        // The pending flag goes only into the KubeJS data, so speaking "Welcome back." proves the
        // engine reads the flags there.
        player.kjs$getPersistentData().m_128379_("soulrise_e1_act1_recovery_pending", true);
        host.ticks(2);
        assertEquals(List.of("Welcome back."), host.texts());
        assertTrue(player.kjs$getPersistentData().m_128471_("soulrise_e1_act1_recovery_reaction_heard"));
        // The reaction marker is written to the KubeJS data only, while the native history below
        // still sits in getPersistentData.
        assertFalse(player.getPersistentData().m_128471_("soulrise_e1_act1_recovery_reaction_heard"));
        assertEquals(List.of("back.0"), host.history("soulrise_dialogue_history_native_v1"));
    }

    @Test
    void playerBelowLevelTwoGetsNoCommand() throws Exception {
        Host host = new Host("", GREET, "Anna");
        // A source at level 1 fails the level check on the command node, so the dispatcher finds
        // no usable node and throws.
        assertThrows(CommandSyntaxException.class,
                () -> host.dispatcher.execute("soulrise_dialogue force", new CommandSourceStack(host.player, 1)));
    }
}
