/*
 * Computes the highest expected return a pair allows and searches for the input or rarity scale
 * that brings it down to a target. worst tries every bet from bets and every output amount, turns
 * the input-to-prize ratio into a clamped probability, and keeps the best probability times prize
 * value over cost. inputScaleFor and rarityScaleFor bisect over worst's scale arguments.
 */
package com.jaldevik.upgrader.audit;

import java.util.ArrayList;
import java.util.List;

final class ExpectedValueMath {
    record Formula(double curve, double base, double min, double max,
                   boolean blockBelowMin, double amountExponent) {}

    /**
     * unitOutput feeds the probability, and unitPrize feeds the payout; a negative unitCost means
     * the bet is paid with its own input value.
     */
    record Pair(double fixedInput, double scalableInput, double unitOutput, double unitPrize,
                double unitCost, int minBet, int maxBet, int betStack,
                int minOut, int maxOut) {}
    record Result(double ev, int bet, int amount, double probability, double cost) {
        /**
         * A negative EV marks a pair with no usable bet.
         */
        boolean playable() { return ev >= 0; }
    }

    private ExpectedValueMath() {}

    static Result worst(Pair pair, Formula formula, double inputScale, double rarityScale) {
        double inputValue = pair.fixedInput() + inputScale * pair.scalableInput();
        Result worst = new Result(-1, 0, 0, 0, 0);
        if (inputValue <= 0 || pair.unitOutput() <= 0) return worst;
        for (int bet : bets(pair)) {
            // The effective input value scales with the bet, while unit-priced costs stay
            // linear in the bet.
            double effectiveInput = inputValue * amountWeight(bet, formula.amountExponent());
            double cost = pair.unitCost() >= 0 ? pair.unitCost() * bet : effectiveInput;
            if (cost <= 0) continue;
            for (int amount = pair.minOut(); amount <= pair.maxOut(); amount++) {
                double prize = pair.unitOutput() * rarityScale * amount;
                double raw = formula.base() * Math.pow(effectiveInput / prize, formula.curve());
                if (raw < formula.min() && formula.blockBelowMin()) break; // worse only beyond
                double probability = Math.max(formula.min(), Math.min(formula.max(), raw));
                // With base 1, curve 1, min 0.01, max 0.9 and linear weights, an input of 10 with
                // output and prize of 50 at bet 1 and amount 1 gives probability 0.2 and EV 0.2 *
                // 50 / 10 = 1.0.
                double ev = probability
                        * (pair.unitPrize() * amountWeight(amount, formula.amountExponent())) / cost;
                if (ev > worst.ev()) worst = new Result(ev, bet, amount, probability, cost);
            }
        }
        return worst;
    }

    static double inputScaleFor(Pair pair, Formula formula, double target) {
        // Returns -1 when the fixed input alone exceeds target. Otherwise lo always meets target,
        // so 40 halvings give the largest scale in [0, 1) found to keep EV within it.
        if (worst(pair, formula, 0, 1).ev() > target) return -1;
        double lo = 0;
        double hi = 1;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (worst(pair, formula, mid, 1).ev() <= target) lo = mid; else hi = mid;
        }
        return lo;
    }

    // The multiplier is logged and the probability is monotone in it, so bisection works.
    static double rarityScaleFor(Pair pair, Formula formula, double target) {
        double cap = 1e6;
        // Returns -1 when even 1e6 is not enough. hi always meets target, so the result is the
        // smallest multiplier found between 1 and 1e6.
        if (worst(pair, formula, 1, cap).ev() > target) return -1;
        double lo = Math.log(1);
        double hi = Math.log(cap);
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (worst(pair, formula, 1, Math.exp(mid)).ev() <= target) hi = mid; else lo = mid;
        }
        return Math.exp(hi);
    }

    private static double amountWeight(int amount, double exponent) {
        // Exponents of 0.999 and above count as linear.
        return exponent >= 0.999 ? amount : Math.pow(amount, exponent);
    }

    private static List<Integer> bets(Pair pair) {
        List<Integer> result = new ArrayList<>();
        int min = Math.max(1, pair.minBet());
        int max = Math.max(min, pair.maxBet());
        int stack = Math.max(1, pair.betStack());
        // Example: min 1, max 384 and stack 64 try bets 1 to 64, then 128, 192, 256, 320 and 384.
        for (int bet = min; bet <= max && bet < min + 64; bet++) result.add(bet);
        for (int bet = (min / stack + 1) * stack; bet <= max; bet += stack) {
            if (bet >= min + 64) result.add(bet);
        }
        if (!result.contains(max)) result.add(max);
        return result;
    }
}
