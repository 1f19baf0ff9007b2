/*
 * Checks that FrequencyControl allows a set number of calls per time window and rejects a zero
 * limit or a zero window.
 */
package com.gallenia.serverex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrequencyControlTest {

    @Test
    void limitsCallsInWindow() throws Exception {
        // This allows at most 2 passing calls in each 300 ms window.
        FrequencyControl fc = new FrequencyControl(2, 300);
        assertTrue(fc.countAndCheck());
        assertTrue(fc.countAndCheck());
        assertFalse(fc.countAndCheck());
        // Sleeping 350 ms outlasts the 300 ms window, so the count starts again and two more calls
        // pass.
        Thread.sleep(350);
        assertTrue(fc.countAndCheck());
        assertTrue(fc.countAndCheck());
        assertFalse(fc.countAndCheck());
    }

    @Test
    void constructorChecks() {
        assertThrows(RuntimeException.class, () -> new FrequencyControl(0, 1));
        assertThrows(RuntimeException.class, () -> new FrequencyControl(1, 0));
    }
}
