/*
 * Forge mod entry point: its constructor registers DialogueEngine.INSTANCE on the Forge event bus,
 * so that engine's handlers receive game events, then logs the registration.
 */
package io.github.galsario.soulrisedialogue;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(SoulRiseDialogue.MOD_ID)
public final class SoulRiseDialogue {
    public static final String MOD_ID = "soulrise_dialogue";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SoulRiseDialogue() {
        MinecraftForge.EVENT_BUS.register(DialogueEngine.INSTANCE);
        LOGGER.info("SoulRise Dialogue native runtime registered");
    }
}
