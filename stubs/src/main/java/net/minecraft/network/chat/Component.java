// Stand-in for Minecraft's chat component.
package net.minecraft.network.chat;

public interface Component {
    /** A literal text component. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and everything appended to it. */
    String getString();
}
