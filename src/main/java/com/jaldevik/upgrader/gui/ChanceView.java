/*
 * Pairs the plain and boosted chance for one target and picks which one applies. The boost counts
 * only when the target isn't too low, charges remain, the player has the boost enabled, and it
 * raises the probability by more than EPSILON.
 */
package com.jaldevik.upgrader.gui;

import com.jaldevik.upgrader.engine.ProbabilityResult;

/**
 * Resultado de calcular un objetivo sin y con boost, y la regla para elegir el efectivo.
 */
record ChanceView(ProbabilityResult base, ProbabilityResult boosted, boolean tooLow,
                  int boostCharges, boolean boostEnabled) {
    /**
     * Tolerance so that rounding noise is not treated as a real gain from the boost.
     */
    private static final double EPSILON = 1e-9D;

    boolean boostUseful() {
        return boosted != null && boosted.probability() > this.base.probability() + EPSILON;
    }

    boolean boostApplies() {
        return !this.tooLow && this.boostCharges > 0 && this.boostEnabled && boostUseful();
    }

    ProbabilityResult effective() {
        return boostApplies() ? this.boosted : this.base;
    }
}
