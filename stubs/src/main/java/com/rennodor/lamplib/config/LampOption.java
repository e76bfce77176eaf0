/*
 * Stand-in for the config library's option (com.rennodor.lamplib.config), only the members the
 * mods call: one setting bound to a field through a getter and a setter, with its range, step,
 * display and comment.
 */
package com.rennodor.lamplib.config;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LampOption<T> {

    final String key;
    private final T defaultValue;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T min;
    private final T max;
    private final T step;
    private final boolean percentage;
    final String comment;

    private LampOption(Builder<T> builder) {
        this.key = builder.key;
        this.defaultValue = builder.defaultValue;
        this.getter = builder.getter;
        this.setter = builder.setter;
        this.min = builder.min;
        this.max = builder.max;
        this.step = builder.step;
        this.percentage = builder.percentage;
        this.comment = builder.comment;
    }

    public static Builder<Float> floatBuilder(String key, float defaultValue) {
        return new Builder<>(key, defaultValue);
    }

    public static Builder<Integer> integerBuilder(String key, int defaultValue) {
        return new Builder<>(key, defaultValue);
    }

    public static Builder<Boolean> booleanBuilder(String key, boolean defaultValue) {
        return new Builder<>(key, defaultValue);
    }

    public static <E extends Enum<E>> Builder<E> enumBuilder(String key, E defaultValue) {
        return new Builder<>(key, defaultValue);
    }

    T get() {
        return getter.get();
    }

    boolean isNumber() {
        return defaultValue instanceof Number;
    }

    /** Sets the value, a number clamped to the range. */
    @SuppressWarnings("unchecked")
    void set(T value) {
        Comparable<T> comparable = (Comparable<T>) value;
        if (min != null && comparable.compareTo(min) < 0) value = min;
        if (max != null && comparable.compareTo(max) > 0) value = max;
        setter.accept(value);
    }

    /** Sets the value written in the file; text that does not parse keeps the current value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void load(String text) {
        Object value;
        try {
            if (defaultValue instanceof Float) value = Float.parseFloat(text);
            else if (defaultValue instanceof Integer) value = Integer.parseInt(text);
            else if (defaultValue instanceof Enum) value = Enum.valueOf(((Enum) defaultValue).getDeclaringClass(), text);
            else if (text.equals("true") || text.equals("false")) value = Boolean.parseBoolean(text);
            else return;
        } catch (IllegalArgumentException e) {
            return;
        }
        set((T) value);
    }

    /**
     * Moves the value one step: a number by its step (up for 1, down for -1) within its range, a
     * boolean to its opposite, an enum to its next constant.
     */
    @SuppressWarnings("unchecked")
    void cycle(int direction) {
        Object value = get();
        if (value instanceof Float) {
            // Snapped to whole steps of the step as written (0.01, not its float), so 1.0 less
            // one step is 0.99 and repeated moves gather no rounding errors.
            long steps = Math.round((Float) value / (Float) step + direction);
            value = (float) (steps * Double.parseDouble(step.toString()));
        } else if (value instanceof Integer) {
            value = (Integer) value + direction * (Integer) step;
        } else if (value instanceof Boolean) {
            value = !(Boolean) value;
        } else {
            Object[] constants = ((Enum<?>) value).getDeclaringClass().getEnumConstants();
            value = constants[(((Enum<?>) value).ordinal() + 1) % constants.length];
        }
        set((T) value);
    }

    /** The value as the screen shows it: a whole percentage where formatPercentage() was set. */
    String display() {
        T value = get();
        return percentage ? Math.round(((Number) value).doubleValue() * 100) + "%" : String.valueOf(value);
    }

    public static final class Builder<T> {
        private final String key;
        private final T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private T min;
        private T max;
        private T step;
        private boolean percentage;
        private String comment = "";

        private Builder(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public Builder<T> binding(Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> range(T min, T max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public Builder<T> step(T step) {
            this.step = step;
            return this;
        }

        public Builder<T> formatPercentage() {
            this.percentage = true;
            return this;
        }

        public Builder<T> comment(String comment) {
            this.comment = comment;
            return this;
        }

        public LampOption<T> build() {
            return new LampOption<>(this);
        }
    }
}
