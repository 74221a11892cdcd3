// Stand-in for the Minecraft client (the host can't be had here): starts a graphics backend, runs
// the mods' client entrypoints once, joins a world, ticks, renders a frame and shows screens.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CompiledRenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static volatile Minecraft instance;
    private static boolean modsInitialized;

    public ClientLevel level;
    public LocalPlayer player;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final ShaderManager shaderManager = new ShaderManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final VulkanDevice vulkanDevice;
    private ClientPacketListener connection;

    /** The backend is "gl" or "vulkan". The first client started is the one getInstance() returns. */
    public Minecraft(String backend) {
        synchronized (Minecraft.class) {
            if (instance == null) {
                instance = this;
            }
        }
        if ("vulkan".equals(backend)) {
            vulkanDevice = new VulkanDevice();
        } else {
            vulkanDevice = null;
            RenderSystem.initRenderer(0L, 0, false, shaderManager::source, false);
        }
        synchronized (Minecraft.class) {
            if (!modsInitialized) {
                modsInitialized = true;
                for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                    mod.onInitializeClient();
                }
            }
        }
        reloadResourcePacks();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Compiles every pipeline's shaders again through the backend's source getter. */
    public CompletableFuture<Void> reloadResourcePacks() {
        if (vulkanDevice != null) {
            vulkanDevice.clearPipelineCache();
        }
        for (RenderPipeline pipeline : ShaderManager.PIPELINES) {
            if (vulkanDevice != null) {
                CompiledRenderPipeline compiled = vulkanDevice.precompilePipeline(pipeline, shaderManager::source);
                shaderManager.record(pipeline.vertexShader(), ShaderType.VERTEX, compiled.vertex().source());
                shaderManager.record(pipeline.fragmentShader(), ShaderType.FRAGMENT, compiled.fragment().source());
            } else {
                shaderManager.record(pipeline.vertexShader(), ShaderType.VERTEX, RenderSystem.compileShader(pipeline.vertexShader(), ShaderType.VERTEX));
                shaderManager.record(pipeline.fragmentShader(), ShaderType.FRAGMENT, RenderSystem.compileShader(pipeline.fragmentShader(), ShaderType.FRAGMENT));
            }
        }
        // Unlike Minecraft, which reloads resource packs in the background and finishes the future
        // later, this stub compiles every shader before returning and hands back a future that is
        // already done.
        return CompletableFuture.completedFuture(null);
    }

    public ClientPacketListener joinWorld(ClientLevel level, LocalPlayer player, ClientPacketListener.Remote server) {
        this.level = level;
        this.player = player;
        level.addEntity(player);
        particleEngine.setLevel(level);
        connection = new ClientPacketListener(this, server);
        return connection;
    }

    public void disconnect() {
        level = null;
        player = null;
        connection = null;
        particleEngine.setLevel(null);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Runs the task on the client thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        if (level != null) {
            level.tick();
            particleEngine.tick();
        }
    }

    /** Renders one frame from the player's eyes and returns what was submitted. */
    public SubmitNodeStorage renderFrame(float partialTick) {
        gameRenderer.mainCamera().setup(player.getEyePosition(), player.getYRot(), player.getXRot());
        return levelRenderer.renderLevel(this, gameRenderer, partialTick);
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Unlike Minecraft, which sizes the screen from the window's GUI-scaled width and
            // height, this stub always initialises it at a fixed 480 by 270.
            screen.init(this, 480, 270);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }
}
