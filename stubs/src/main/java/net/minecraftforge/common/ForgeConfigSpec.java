// Stand-in for Forge's config spec: typed values defined by a builder, kept in a .toml file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The values a builder defined, with their defaults, validators and comments. {@link #setConfig}
 * joins the spec to a loaded file: what is missing or invalid is corrected to its default and the
 * file is written back, so it always holds every value with its comment.
 */
public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Reads the values from the loaded config, corrects it where needed and saves it if it is a file. */
    public synchronized void setConfig(CommentedConfig config) {
        this.config = config;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            if (!v.isValid(raw)) config.set(v.path, v.correct(raw));
            if (v.comment != null) config.setComment(v.path, v.comment);
        }
        // Sections are commented once their values have made them, so the file keeps the defined order.
        sectionComments.forEach(config::setComment);
        save();
    }

    public synchronized void save() {
        if (config instanceof FileConfig file) file.save();
    }

    private synchronized Object read(List<String> path) {
        if (config == null) throw new IllegalStateException("Config value " + String.join(".", path) + " read before its file was loaded");
        return config.get(path);
    }

    private synchronized void write(List<String> path, Object value) {
        if (config == null) throw new IllegalStateException("Config value " + String.join(".", path) + " set before its file was loaded");
        config.set(path, value);
    }

    /** Defines values section by section; a comment applies to the next push or define. */
    public static class Builder {

        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (comment != null) sectionComments.put(List.copyOf(path), takeComment());
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, raw -> raw instanceof Boolean, null);
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            // A whole number written where a decimal is expected is still a valid number.
            Predicate<Object> valid = defaultValue instanceof Double
                    ? raw -> raw instanceof Number
                    : type::isInstance;
            Function<Object, Object> convert = defaultValue instanceof Double ? raw -> ((Number) raw).doubleValue() : null;
            return add((ConfigValue<T>) new ConfigValue<>(), name, defaultValue, valid, convert);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue v = add(new IntValue(), name, defaultValue,
                    raw -> raw instanceof Number n && n.longValue() == n.doubleValue() && n.longValue() >= min && n.longValue() <= max,
                    raw -> ((Number) raw).intValue());
            v.clamp = raw -> (int) Math.max(min, Math.min(max, ((Number) raw).longValue()));
            return withRange(v, min, max);
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            LongValue v = add(new LongValue(), name, defaultValue,
                    raw -> raw instanceof Number n && n.longValue() == n.doubleValue() && n.longValue() >= min && n.longValue() <= max,
                    raw -> ((Number) raw).longValue());
            v.clamp = raw -> Math.max(min, Math.min(max, ((Number) raw).longValue()));
            return withRange(v, min, max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            DoubleValue v = add(new DoubleValue(), name, defaultValue,
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    raw -> ((Number) raw).doubleValue());
            v.clamp = raw -> Math.max(min, Math.min(max, ((Number) raw).doubleValue()));
            return withRange(v, min, max);
        }

        /** A list whose every element must pass the validator; a list with a bad element falls back to the default. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add((ConfigValue<List<? extends T>>) (ConfigValue<?>) new ConfigValue<List<?>>(), name,
                    List.copyOf(defaultValue),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator), null);
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Missing pop() for section " + String.join(".", path));
            return new ForgeConfigSpec(List.copyOf(values), sectionComments);
        }

        private <V extends ConfigValue<T>, T> V add(V value, String name, T defaultValue,
                                                    Predicate<Object> valid, Function<Object, Object> convert) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(full);
            value.defaultValue = defaultValue;
            value.valid = valid;
            value.convert = convert;
            value.comment = takeComment();
            values.add(value);
            return value;
        }

        private <V extends ConfigValue<?>> V withRange(V value, Object min, Object max) {
            String range = "Range: " + min + " ~ " + max;
            value.comment = value.comment == null ? range : value.comment + "\n" + range;
            return value;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }
    }

    /** One value of the spec, read from and written to the joined config. */
    public static class ConfigValue<T> {

        ForgeConfigSpec spec;
        List<String> path;
        T defaultValue;
        Predicate<Object> valid;
        Function<Object, Object> convert;
        /** For ranged numbers: an out-of-range number is pulled to the nearest bound rather than reset. */
        Function<Object, Object> clamp;
        String comment;

        @SuppressWarnings("unchecked")
        public T get() {
            Object raw = spec.read(path);
            if (!valid.test(raw)) return defaultValue;
            return (T) (convert == null ? raw : convert.apply(raw));
        }

        public void set(T value) {
            spec.write(path, value);
        }

        /** Writes the whole config file, with this value as last set. */
        public void save() {
            spec.save();
        }

        private boolean isValid(Object raw) {
            return valid.test(raw);
        }

        private Object correct(Object raw) {
            if (clamp != null && raw instanceof Number) return clamp.apply(raw);
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class LongValue extends ConfigValue<Long> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }
}
