/*
 * Holds codecs keyed by data type in registration order. decode looks a codec up by type. encode
 * and getDataType scan for a codec whose model class accepts the model. Map access is
 * synchronized, while the codec itself runs outside the lock. A missing codec or one that throws
 * is logged and turns into null, so callers must handle null.
 */
package com.syroren.im._internals.shared;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Codecs by data type. Decoding picks the codec of the type; encoding the last registered codec
 * whose model class fits. A failing codec gives null.
 */
public final class CodecManager<Type, Data, Model> {

    public interface Codec<Type, Data, Model> {
        Type getDataType();

        Class<? extends Model> getModelClass();

        Data encode(Model model) throws Exception;

        Model decode(Data data) throws Exception;
    }

    /**
     * Insertion order matters: encoderOf prefers later entries.
     */
    private final Map<Type, Codec<Type, Data, Model>> codecs = new LinkedHashMap<>();

    /**
     * Registering a type again replaces its codec and makes it the last registered.
     */
    public synchronized void register(Codec<Type, Data, Model> codec) {
        // Removing first moves a re-registered type to the end. A plain put would keep its old
        // position.
        codecs.remove(codec.getDataType());
        codecs.put(codec.getDataType(), codec);
    }

    public Data encode(Model model) {
        // Example: a codec for a base class registered first and one for a subclass after; a
        // subclass instance encodes with the subclass codec.
        Codec<Type, Data, Model> codec = encoderOf(model);
        if (codec == null) {
            Log.w("CodecManager", Trace.once().method("encode").info("no codec", model));
            return null;
        }
        try {
            return codec.encode(model);
        } catch (Exception e) {
            Log.e("CodecManager", Trace.once().method("encode").info("error", e));
            return null;
        }
    }

    public Model decode(Type type, Data data) {
        Codec<Type, Data, Model> codec;
        synchronized (this) {
            // Only the lookup holds the lock. decode runs unlocked, so one slow codec does not
            // block registration.
            codec = codecs.get(type);
        }
        if (codec == null) {
            Log.w("CodecManager", Trace.once().method("decode").info("no codec", type));
            return null;
        }
        try {
            return codec.decode(data);
        } catch (Exception e) {
            Log.e("CodecManager", Trace.once().method("decode").info("type", type).info("error", e));
            return null;
        }
    }

    public Type getDataType(Model model) {
        Codec<Type, Data, Model> codec = encoderOf(model);
        return codec == null ? null : codec.getDataType();
    }

    /**
     * Scans all codecs and keeps the last match. A model that fits no codec gives null.
     */
    private synchronized Codec<Type, Data, Model> encoderOf(Model model) {
        Codec<Type, Data, Model> found = null;
        for (Codec<Type, Data, Model> codec : codecs.values()) {
            if (codec.getModelClass().isInstance(model)) {
                found = codec;
            }
        }
        return found;
    }
}
