// Stand-in for Forge's event posted once the server has stopped.
package net.minecraftforge.event.server;

public final class ServerStoppedEvent {
}
