/*
 * Loads the mod through ModLoader for each side, each time with a fresh resource manager and
 * temporary directory. It then reads back the registered configs, the client TOML written from the
 * spec's defaults and the reload listeners. A third test loads the mixin plugin class through a
 * class loader that hides Punchy's resources. This checks that only the Punchy mixins are dropped
 * and that the same plugin keeps them when Punchy is visible.
 */
package com.belromex.efn_fp_mesh;

import static org.junit.jupiter.api.Assertions.*;

import com.belromex.efn_fp_mesh.mixin.EfnFpMeshMixinPlugin;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** Forge loads the mod on the client (config, reload listener), nothing on a server; optional mixins. */
class StartTest {
    @Test
    void clientRegistersConfigWithEveryKeyAndReloadListener() throws Exception {
        // A new temporary directory means no earlier config file exists, so every value read below
        // is a spec default.
        Path dir = Files.createTempDirectory("client");
        ReloadableResourceManager resources = new ReloadableResourceManager();
        ModLoader loader = ModLoader.load(Dist.CLIENT, resources, dir);
        assertEquals(1, loader.configs().size());
        assertSame(EfnFpMeshMod.CLIENT_SPEC, loader.configs().get(0).getSpec());
        assertEquals(ModConfig.Type.CLIENT, loader.configs().get(0).getType());
        try (CommentedFileConfig file = CommentedFileConfig.of(dir.resolve("config/efn_fp_mesh-client.toml"))) {
            file.load();
            // Every key counts here, so adding or removing a config key means changing 30.
            assertEquals(30, file.valueMap().size());
            assertEquals(0.7, file.<Double>get("scale"));
            assertEquals("BACK", file.get("bodyDualMode"));
            assertTrue(file.getComment("firstPersonArmOpacity").startsWith("Opacity of the first-person arms"));
        }
        // Exactly one reload listener must be registered on the client.
        assertEquals(1, resources.listeners.size());
    }

    @Test
    void serverRegistersNothing() throws Exception {
        ReloadableResourceManager resources = new ReloadableResourceManager();
        try {
            ModLoader loader = ModLoader.load(Dist.DEDICATED_SERVER, resources, Files.createTempDirectory("server"));
            assertTrue(loader.mod() instanceof EfnFpMeshMod);
            assertTrue(loader.configs().isEmpty());
            assertTrue(resources.listeners.isEmpty());
        } finally {
            // FMLEnvironment.dist is set back to CLIENT even when an assertion fails.
            FMLEnvironment.dist = Dist.CLIENT;
        }
    }

    /** The plugin as a loader without Punchy's classes sees it: only the optional mixins of absent mods are left out. */
    @Test
    void pluginLeavesOutMixinsOfAbsentMods() throws Exception {
        // Only the plugin class is defined by this loader; all other classes come from the parent.
        // The plugin's lookups for punchy/ resources therefore come back null.
        ClassLoader withoutPunchy = new ClassLoader(StartTest.class.getClassLoader()) {
            @Override public URL getResource(String name) {
                return name.startsWith("punchy/") ? null : super.getResource(name);
            }

            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(EfnFpMeshMixinPlugin.class.getName())) return super.loadClass(name, resolve);
                // The bytes come from the parent, and an I/O failure surfaces as
                // ClassNotFoundException.
                try (var in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The cast works because IMixinConfigPlugin itself is loaded by the parent, the same type
        // this test sees.
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) withoutPunchy.loadClass(EfnFpMeshMixinPlugin.class.getName())
                .getDeclaredConstructor().newInstance();
        String pkg = "com.belromex.efn_fp_mesh.mixin.";
        // Each of the four Punchy mixins must be refused; the mixin name is the assertion message.
        for (String punchy : new String[] { "MixinPunchyResolveStack", "MixinPunchyArmRenderer",
                "MixinPunchyOffhandSnapshot", "MixinPunchyVisualOffhand" })
            assertFalse(plugin.shouldApplyMixin("punchy.X", pkg + punchy), punchy);
        // Mixins that do not target Punchy still apply when Punchy is absent.
        assertTrue(plugin.shouldApplyMixin("x", pkg + "MixinEedVisualEquipmentLayer"));
        assertTrue(plugin.shouldApplyMixin("x", pkg + "MixinItemInHandRenderer"));
        // With the normal class loader Punchy is visible, so the same Punchy mixin is accepted.
        assertTrue(new EfnFpMeshMixinPlugin().shouldApplyMixin("punchy.X", pkg + "MixinPunchyArmRenderer"));
    }
}
