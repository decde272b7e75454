/** Stand-in for Forge's ForgeConfigSpec: top-level keys of one toml file, with defaults, comments and validation. */
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Host: reads every value from the toml file; missing or invalid keys get their default and the file is rewritten. */
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .onFileNotFound(FileNotFoundAction.READ_NOTHING).preserveInsertionOrder().build()) {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> v : values)
                corrected |= v.load(config);
            if (corrected)
                config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** The next define gets these lines as its comment. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(key, comment, def));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(key, comment, def, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> def,
                                                                      Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(key, comment, def, o -> o instanceof List<?> l
                    && l.stream().allMatch(elementValidator) ? copy(l) : null));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E def) {
            return add(new EnumValue<>(key, comment, def));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(List<?> list) {
        return (T) new ArrayList<>(list);
    }

    public static class ConfigValue<T> {
        private final String key, comment;
        private final T def;
        /** The value read from the file, or null when it is missing or invalid. */
        private final Function<Object, T> convert;
        private T value;

        ConfigValue(String key, String comment, T def, Function<Object, T> convert) {
            this.key = key;
            this.comment = comment;
            this.def = def;
            this.convert = convert;
            this.value = def;
        }

        /**
         * Returns the default until load has read the file, where Forge throws
         * IllegalStateException for a config that is not loaded yet.
         */
        public T get() { return value; }

        /** A list is stored as a new instance, so identity tells a changed list. */
        public void set(T value) {
            // Only this field changes: Forge's set writes the value into the loaded config, while
            // here neither the config nor its file sees it.
            this.value = value instanceof List<?> l ? copy(l) : value;
        }

        public List<String> getPath() { return List.of(key); }

        /** Reads this key; true when it fell back to the default and the file needs rewriting. */
        boolean load(CommentedConfig config) {
            Object raw = config.get(List.of(key));
            T read = raw == null ? null : convert.apply(raw);
            if (read != null) {
                value = read;
                return false;
            }
            value = def;
            config.set(List.of(key), def instanceof Enum<?> e ? e.name() : def);
            if (comment != null)
                config.setComment(List.of(key), comment);
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, String comment, boolean def) {
            super(key, comment, def, o -> o instanceof Boolean b ? b : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String key, String comment, double def, double min, double max) {
            // An out-of-range number falls back to the default here, where Forge's correction
            // clamps it to min or max.
            super(key, comment, def, o -> o instanceof Number n && n.doubleValue() >= min
                    && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String key, String comment, E def) {
            super(key, comment, def, o -> {
                // Names must match exactly here, while Forge's defineEnum by default also accepts
                // them in any letter case.
                for (E e : def.getDeclaringClass().getEnumConstants())
                    if (e.name().equals(o))
                        return e;
                return null;
            });
        }
    }
}
