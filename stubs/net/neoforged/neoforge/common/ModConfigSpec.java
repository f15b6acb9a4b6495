// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A set of named config values with their defaults. Values live in memory only: get() returns the
 * default until set(...) replaces it; save() keeps the current value (there is no file).
 */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public String toString() {
        return "ModConfigSpec" + values.keySet();
    }

    /** Collects value definitions; each define consumes the comment given just before it. */
    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] pendingComment = new String[0];

        public Builder() {
        }

        public Builder comment(String... comment) {
            pendingComment = comment == null ? new String[0] : comment.clone();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(path, defaultValue, takeComment()));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(path, defaultValue, takeComment()));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Objects.requireNonNull(defaultValue, "default list");
            Objects.requireNonNull(elementValidator, "element validator");
            for (Object element : defaultValue) {
                if (!elementValidator.test(element)) {
                    throw new IllegalArgumentException("default of " + path + " has an invalid element: " + element);
                }
            }
            List<? extends T> copy = Collections.unmodifiableList(new ArrayList<>(defaultValue));
            return add(new ConfigValue<List<? extends T>>(path, copy, takeComment()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String[] takeComment() {
            String[] c = pendingComment;
            pendingComment = new String[0];
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (value.path == null || value.path.isEmpty()) {
                throw new IllegalArgumentException("config value needs a name");
            }
            if (values.containsKey(value.path)) {
                throw new IllegalArgumentException("config value " + value.path + " is defined twice");
            }
            values.put(value.path, value);
            return value;
        }

        private static <N extends Comparable<N>> void checkRange(String path, N value, N min, N max) {
            if (min.compareTo(max) > 0) {
                throw new IllegalArgumentException("range of " + path + " has min " + min + " above max " + max);
            }
            if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("default " + value + " of " + path + " is outside " + min + ".." + max);
            }
        }
    }

    /** One named value: its default, and the value currently in memory. */
    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private final String[] comment;
        private T value;

        ConfigValue(String path, T defaultValue, String[] comment) {
            this.path = path;
            this.defaultValue = Objects.requireNonNull(defaultValue, "default value");
            this.comment = comment;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Gives the default until set(...) replaces it, with no config file ever loaded;
            // NeoForge's ConfigValue.get() instead throws an IllegalStateException if called
            // before its config has been loaded.
            return value;
        }

        public void set(T value) {
            this.value = Objects.requireNonNull(value, "config value");
        }

        /** Nothing to write: the value already lives in memory. */
        public void save() {
        }

        @Override
        public String toString() {
            return path + " = " + value + " (default " + defaultValue + ", " + comment.length + " comment lines)";
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }
    }
}
