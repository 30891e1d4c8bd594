/*
 * State carrying an optional progress value. Progress is an empty base class, and ScalarProgress
 * is its only kind here. StateFactory recreates this state with null progress when reading from
 * the database.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * A message whose content is being made ready (e.g. uploaded) before sending.
 */
public final class Preparing extends Message.State {

    public static abstract class Progress {
    }

    /**
     * Progress as a fraction, 0..1.
     */
    public static final class ScalarProgress extends Progress {
        /**
         * Not final, so the value can be changed after the state is built.
         */
        public float value;

        public ScalarProgress(float value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private final Progress progress;

    public Preparing(Progress progress) {
        this.progress = progress;
    }

    public Progress getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Preparing{" + progress + "}";
    }
}
