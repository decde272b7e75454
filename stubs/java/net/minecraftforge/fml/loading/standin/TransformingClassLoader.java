/*
 * Defines every class outside the parent-first prefixes itself from the parent's bytes and runs
 * only Mixin over them, while Forge's loader also applies access transformers, coremods and other
 * ModLauncher transformers.
 */
package net.minecraftforge.fml.loading.standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Stand-in for Forge's transforming class loader: the JVM's system class loader, running game and mod classes through Mixin. */
public class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.",
            "net.minecraftforge.fml.loading.standin."};

    static {
        registerAsParallelCapable();
    }

    private boolean booted;

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** The system class loader, which is this loader when the JVM runs with -Djava.system.class.loader. */
    static TransformingClassLoader get() {
        return (TransformingClassLoader) ClassLoader.getSystemClassLoader();
    }

    /** Untransformed class file of a class (dots or slashes) as the parent sees it, or null. */
    byte[] classBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) return super.loadClass(name, resolve);
                boot();
                bytes = StandinMixinService.transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Boots Mixin once, as Forge does: client side, the configs named by every manifest's MixinConfigs, then the DEFAULT phase. */
    private void boot() {
        if (booted) return;
        booted = true;
        try {
            MixinBootstrap.init();
            // The side is always CLIENT here, even when ModLoader runs as DEDICATED_SERVER, while
            // Forge derives it from the launch target.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (URL url : Collections.list(getParent().getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (configs != null) {
                        for (String config : configs.split(",")) Mixins.addConfiguration(config.trim());
                    }
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin boot failed", e);
        }
    }
}
