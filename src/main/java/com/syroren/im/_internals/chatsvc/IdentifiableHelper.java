/*
 * Maps an id to a message table index from 0 to 63.
 */
package com.syroren.im._internals.chatsvc;

import com.syroren.im.model.id.Identifiable;

public final class IdentifiableHelper {

    private IdentifiableHelper() {
    }

    /**
     * Which of the 64 message tables keeps the messages of a target: its id modulo 64.
     */
    public static int hash(Identifiable id) {
        // Negative ids stay in range: -3 % 64 is -3, plus 64 gives 61.
        return (int) (((id.getId() % 64) + 64) % 64);
    }
}
