// Stand-in for the Minecraft client's start (the host can't be had here): starts the client with
// the backend the host.backend setting names ("gl" or "vulkan"), then plays the example.
package net.minecraft.client.main;

import host.Example;
import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Example.play(new Minecraft(System.getProperty("host.backend", "gl")));
    }
}
