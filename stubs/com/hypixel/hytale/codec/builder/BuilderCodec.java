/* Stand-in for the game server API (not part of the plug-in): decodes a map of event data (key -> client text)
 * into a new object: the supplier makes it, then every field whose key is present and parses is set. */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {

    /** One field: its key, the codec for its text and the setter (typed loosely; built only by addField). */
    private record Field(String key, Codec<?> codec, BiConsumer<Object, Object> setter) {}

    private final Class<T> type;
    private final Supplier<T> supplier;
    private final List<Field> fields;

    private BuilderCodec(Class<T> type, Supplier<T> supplier, List<Field> fields) {
        this.type = type;
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier, List.of());
    }

    /** A builder that starts with the parent's fields (the parent codec of a super class). */
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier, parent == null ? List.of() : parent.fields);
    }

    /** A new instance from the supplier. */
    public T create() {
        if (supplier == null) throw new IllegalStateException("no supplier for " + type.getName());
        return supplier.get();
    }

    /** A new instance with every present, parseable key set; absent keys and unparseable values are skipped. */
    public T decode(Map<String, String> data) {
        T value = create();
        for (Field f : fields) {
            String text = data.get(f.key());
            if (text == null) continue;
            Object decoded;
            try {
                decoded = f.codec().decode(text);
            } catch (RuntimeException e) {
                continue;
            }
            f.setter().accept(value, decoded);
        }
        return value;
    }

    public Class<T> getType() { return type; }

    @Override
    public String toString() {
        return "BuilderCodec(" + (type == null ? "?" : type.getSimpleName()) + ", " + fields.size() + " fields)";
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;
        private final List<Field> fields;

        private Builder(Class<T> type, Supplier<T> supplier, List<Field> inherited) {
            this.type = type;
            this.supplier = supplier;
            this.fields = new ArrayList<>(inherited);
        }

        @SuppressWarnings("unchecked")
        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field(key.getKey(), key.getCodec(), (BiConsumer<Object, Object>) (BiConsumer<?, ?>) setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, supplier, fields);
        }
    }
}
