// Stand-in for Minecraft's StreamMemberEncoder (the host can't be had here).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
