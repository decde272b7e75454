/** Stand-in for FML's mod loading (host part): find the mod by its mods.toml, construct it, load its client config, post the client events. */
package net.minecraftforge.fml;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ModLoader {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";

    private final String modId;
    private final Object mod;
    private final List<ModConfig> configs;

    private ModLoader(String modId, Object mod, List<ModConfig> configs) {
        this.modId = modId;
        this.mod = mod;
        this.configs = configs;
    }

    public String modId() { return modId; }

    public Object mod() { return mod; }

    /** The configs the mod registered while it was constructed. */
    public List<ModConfig> configs() { return configs; }

    /** Loads the mod named by the first META-INF/mods.toml on the class path, as on the given dist. */
    public static ModLoader load(Dist dist, ReloadableResourceManager resources, Path gameDir) {
        FMLEnvironment.dist = dist;
        // The mod comes from the class path, not from FML's scan of mod jars in the game's mods
        // folder.
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            URL toml = loader.getResource("META-INF/mods.toml");
            if (toml == null)
                throw new IllegalStateException("no META-INF/mods.toml on the class path");
            Config modsToml;
            try (InputStreamReader in = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                modsToml = TomlFormat.instance().createParser().parse(in);
            }
            List<Config> mods = modsToml.get("mods");
            // Only the first [[mods]] entry is constructed, where FML loads every mod a mods.toml
            // declares.
            String modId = mods.get(0).get("modId");
            String className = findModClass(toml, modId);

            ModLoadingContext context = new ModLoadingContext(modId);
            ModLoadingContext.current = context;
            Object mod = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            // Only CLIENT configs are loaded and only RegisterClientReloadListenersEvent is
            // posted; FML also loads COMMON configs and posts setup events such as
            // FMLClientSetupEvent.
            if (dist == Dist.CLIENT) {
                for (ModConfig config : context.configs)
                    if (config.getType() == ModConfig.Type.CLIENT)
                        config.getSpec().load(gameDir.resolve("config").resolve(config.getFileName()));
                context.modEventBus().post(new RegisterClientReloadListenersEvent(resources));
            }
            return new ModLoader(modId, mod, List.copyOf(context.configs));
        } catch (Exception e) {
            throw new IllegalStateException("mod loading failed", e);
        }
    }

    /** Scans the class-path root holding mods.toml for the class annotated @Mod(modId), reading bytes only. */
    private static String findModClass(URL toml, String modId) throws Exception {
        boolean jar = "jar".equals(toml.getProtocol());
        try (FileSystem fs = jar ? FileSystems.newFileSystem(toml.toURI(), Map.of()) : null;
             Stream<Path> files = Files.walk(jar ? fs.getPath("/") : Path.of(toml.toURI()).getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                String[] found = new String[1];
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        return !MOD_DESC.equals(desc) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String name, Object value) {
                                if ("value".equals(name) && modId.equals(value))
                                    found[0] = reader.getClassName().replace('/', '.');
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (found[0] != null)
                    return found[0];
            }
        }
        throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\")");
    }
}
