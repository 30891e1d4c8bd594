/*
 * Keeps one ordered, process-wide list of extensions and asks each in turn to parse or print an
 * id; an extension returns null to pass. All three methods synchronize on the class, so a
 * registration and a lookup never interleave.
 */
package com.syroren.im.model.id;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns ids into strings and back through the registered extensions; the first extension that
 * answers wins.
 */
public final class IDFactory {

    public interface Extension {
        Identifiable makeId(String source);

        String makeString(Identifiable id);
    }

    private static final List<Extension> extensions = new ArrayList<>();

    private IDFactory() {
    }

    /**
     * Registering again an extension of the same class replaces it.
     */
    public static synchronized void registerExtension(Extension extension) {
        for (int i = 0; i < extensions.size(); i++) {
            // Extensions match by exact class, so a replacement keeps the earlier one's place in
            // the order.
            if (extensions.get(i).getClass() == extension.getClass()) {
                extensions.set(i, extension);
                return;
            }
        }
        extensions.add(extension);
    }

    public static synchronized Identifiable makeId(String source) {
        // Null input gives null without asking any extension.
        if (source == null) {
            return null;
        }
        for (Extension extension : extensions) {
            Identifiable id = extension.makeId(source);
            if (id != null) {
                return id;
            }
        }
        // Reached when no extension recognizes the text, or when none are registered.
        return null;
    }

    public static synchronized String makeString(Identifiable id) {
        if (id == null) {
            return null;
        }
        for (Extension extension : extensions) {
            String string = extension.makeString(id);
            if (string != null) {
                return string;
            }
        }
        return null;
    }
}
