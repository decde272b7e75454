/**
 * Stand-in for Minecraft's client: it boots the host (stand-in content, then Forge's mod loading, then the first
 * resource load) and renders one frame at a time. Better Combat adds its swing flag to this class.
 */
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import standin.content.StandinContent;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.model.armature.HumanoidArmature;

public class Minecraft implements MinecraftClient_BetterCombat {
    public static final int FULL_BRIGHT = 0xF000F0;
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Level f_91073_ = new Level();
    public LocalPlayer f_91074_;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
    public final PlayerRenderer playerRenderer = new PlayerRenderer(itemInHandRenderer);
    public ModLoader modLoader;
    private boolean weaponSwingInProgress;

    /** getInstance: the client, booted on first use. */
    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
            instance.boot();
        }
        return instance;
    }

    private void boot() {
        StandinContent.register();
        f_91074_ = new LocalPlayer(f_91073_, "Player");
        ClientEngine.getInstance().setPlayerPatch(new LocalPlayerPatch(f_91074_, new HumanoidArmature()));
        modLoader = ModLoader.load(Dist.CLIENT, resourceManager, Path.of(""));
        resourceManager.reload();
    }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float m_91296_() { return 0F; }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() { return itemRenderer; }

    /** getResourceManager. */
    public ResourceManager m_91098_() { return resourceManager; }

    /** The host's resource reload (F3+T): runs every registered reload listener. */
    public void reloadResources() { resourceManager.reload(); }

    @Override
    public boolean isWeaponSwingInProgress() { return weaponSwingInProgress; }

    public void setWeaponSwingInProgress(boolean swinging) { weaponSwingInProgress = swinging; }

    /**
     * One frame into the buffer: with the camera in first person the hands' items, except during a Better Combat swing,
     * when (as Better Combat shows it) the player model is drawn; otherwise the player seen from outside (F5).
     */
    public void renderFrame(MultiBufferSource buffer) {
        PoseStack poseStack = new PoseStack();
        if (f_91066_.m_92176_().m_90612_() && !weaponSwingInProgress)
            itemInHandRenderer.m_109314_(m_91296_(), poseStack, buffer, f_91074_, FULL_BRIGHT);
        else
            playerRenderer.render(f_91074_, 0F, m_91296_(), poseStack, buffer, FULL_BRIGHT);
    }
}
