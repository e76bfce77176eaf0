// Stand-in for Minecraft's option with a slider or toggle, only the members the mods call.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class OptionInstance<T> {
    /** The values of a toggle or a list: any value given is kept. */
    public static final ValueSet<Boolean> BOOLEAN_VALUES = value -> value;
    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() {
        return value;
    }

    /** Sets the value, kept within the option's values; a change is handed to the update callback. */
    public void set(T newValue) {
        T valid = values.validateValue(newValue);
        if (!Objects.equals(value, valid)) {
            value = valid;
            onValueUpdate.accept(valid);
        }
    }

    public Component getCaption() {
        return caption;
    }

    public ValueSet<T> values() {
        return values;
    }

    /** The text its slider or button shows. */
    public Component getMessage() {
        return toString.toString(caption, value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    @FunctionalInterface
    public interface ValueSet<T> {
        T validateValue(T value);
    }

    /** A slider from 0 to 1. */
    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double validateValue(Double value) {
            return Math.max(0.0, Math.min(1.0, value));
        }
    }
}
