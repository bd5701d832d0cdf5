/*
 * Keeps short-lived per-player interface state in three maps keyed by player UUID: the last
 * fingerprint shown, one armed confirmation and the selected amount step. arm() arms a
 * confirmation and activeConfirm() checks it later, dropping it once it has expired or once its
 * fingerprint no longer matches. forget() clears all three maps for a player.
 */
package com.jaldevik.upgrader.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Estado volátil de UX (fingerprints mostrados, confirmaciones armadas, pasos de cantidad). */
final class UxState {

    /** Ciclo de pasos de cantidad. */
    static final int[] AMOUNT_STEPS = {1, 10};

    /** Confirmación armada, válida hasta su expiración mientras el fingerprint siga igual. */
    record Confirm(String fingerprint, int slot, long armedAt, long expiresAt) {
        boolean expired(long now) {
            // Expiry is inclusive, so a check at exactly expiresAt already counts as expired.
            return now >= this.expiresAt;
        }
    }

    private final Map<UUID, String> seen = new HashMap<>();
    private final Map<UUID, Confirm> confirms = new HashMap<>();
    private final Map<UUID, Integer> steps = new HashMap<>();

    /** Marca el fingerprint mostrado; null lo olvida. */
    void markSeen(UUID id, String fingerprint) {
        if (fingerprint == null) {
            seen.remove(id);
        } else {
            seen.put(id, fingerprint);
        }
    }

    /** ¿Coincide el fingerprint con el último mostrado? */
    boolean matchesSeen(UUID id, String fingerprint) {
        String last = seen.get(id);
        // A null fingerprint never matches, even when nothing was marked.
        return last != null && last.equals(fingerprint);
    }

    Confirm confirm(UUID id) {
        return confirms.get(id);
    }

    Confirm arm(UUID id, String fingerprint, int slot, long now, long windowMillis) {
        // The window is at least 500 ms: arming at now=1000 with a window of 200 gives expiresAt
        // 1500.
        Confirm confirm = new Confirm(fingerprint, slot, now, now + Math.max(500, windowMillis));
        confirms.put(id, confirm);
        return confirm;
    }

    void disarm(UUID id) {
        confirms.remove(id);
    }

    /** Devuelve la confirmación si sigue viva y su fingerprint no ha cambiado; si no, la retira. */
    Confirm activeConfirm(UUID id, String fingerprint, long now) {
        Confirm confirm = confirms.get(id);
        if (confirm == null) {
            return null;
        }
        // A stale confirmation is removed here as a side effect, so a later confirm(id) also
        // returns null.
        if (confirm.expired(now) || !confirm.fingerprint().equals(fingerprint)) {
            confirms.remove(id);
            return null;
        }
        return confirm;
    }

    int step(UUID id) {
        return steps.getOrDefault(id, AMOUNT_STEPS[0]);
    }

    int cycleStep(UUID id) {
        int current = step(id);
        // A stored step that isn't in AMOUNT_STEPS leaves index at 0, so the next step is 10.
        int index = 0;
        for (int i = 0; i < AMOUNT_STEPS.length; i++) {
            if (AMOUNT_STEPS[i] == current) {
                index = i;
                break;
            }
        }
        // The index wraps around, so 1 gives 10 and 10 gives 1.
        int next = AMOUNT_STEPS[(index + 1) % AMOUNT_STEPS.length];
        steps.put(id, next);
        return next;
    }

    void forget(UUID id) {
        seen.remove(id);
        confirms.remove(id);
        steps.remove(id);
    }
}
