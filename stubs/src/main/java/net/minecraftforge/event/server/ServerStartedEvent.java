// Stand-in for Forge's event posted once the server has started.
package net.minecraftforge.event.server;

public final class ServerStartedEvent {
}
