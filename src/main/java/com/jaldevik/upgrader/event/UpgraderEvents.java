/*
 * Static helpers that connect the upgrade flow to the public events. fireAttempt runs before the
 * roll and may veto it or swap in a probability chosen by a listener. fireResult runs after the
 * roll and announces the outcome with a rare-win flag. Both skip building and calling their event
 * when no listener is registered. The attempt window comes from the difficulty formula's bounds,
 * and rare-win detection combines the rare-win.threshold config value with LuckSettings.
 */
package com.jaldevik.upgrader.event;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.engine.ProbabilityResult;
import com.jaldevik.upgrader.luck.LuckSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Disparo de los eventos públicos del plugin.
 */
public final class UpgraderEvents {

    private UpgraderEvents() {}

    /**
     * Evento de intento, para que otros plugins lo lean o cancelen.
     *
     * @param result resultado ya calculado (si es null se devuelve tal cual)
     * @return el resultado (posiblemente ajustado con la probabilidad del evento),
     * o null si el intento fue cancelado
     */
    public static ProbabilityResult fireAttempt(UpgraderPlugin plugin, Player player,
                                                List<ItemStack> inputs, ItemStack target,
                                                int amount, ProbabilityResult result) {
        // With no listeners, no event is built and the result is returned unchanged; a null result
        // also returns here.
        if (result == null || UpgradeAttemptEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return result;
        }

        // A listener can only move the chance within the formula's min and max, which the event
        // widens further to include the base probability.
        double minProbability = plugin.difficultyEngine().formula().minProbability();
        double maxProbability = plugin.difficultyEngine().formula().maxProbability();
        UpgradeAttemptEvent event = new UpgradeAttemptEvent(player, inputs, target, amount,
                result.probability(), minProbability, maxProbability);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            String cancelMessage = event.getCancelMessage();
            // A null message sends the configured "attempt-cancelled" text. An empty string
            // cancels silently. Any other text is color-translated and sent as is.
            if (cancelMessage == null) {
                plugin.messages().send(player, "attempt-cancelled");
            } else if (!cancelMessage.isEmpty()) {
                player.sendMessage(plugin.messages().color(cancelMessage));
            }
            // Null tells the caller to abort the attempt.
            return null;
        }

        // The comparison is exact, with no tolerance. Any change, however small, rebuilds the
        // result with an extra explanation line.
        if (Double.compare(event.getProbability(), result.probability()) == 0) {
            return result;
        }

        // Si otro plugin cambió la probabilidad, se reconstruye el resultado registrando el
        // ajuste en su explicación; si no cambió, se devuelve el resultado original.
        List<String> explanation = new ArrayList<>(result.explanation());
        // Locale.US keeps a dot as the decimal separator. A probability of 0.0125 is recorded as
        // "1.250%".
        explanation.add(String.format(Locale.US, "ajuste de otro plugin = %.3f%%",
                event.getProbability() * 100.0D));
        // Every field is copied from the original result except the probability, which is the
        // event's value, and the explanation, which gains the new line.
        return new ProbabilityResult(result.input(), result.output(), result.inputAmount(),
                result.outputAmount(), result.effectiveInputAmount(), result.inputDurabilityFactor(),
                result.targetRarityMultiplier(), result.inputEnchantmentValue(),
                result.outputEnchantmentValue(), result.inputEnchantments(), result.outputEnchantments(),
                result.inputDifficulty(), result.outputDifficulty(), result.inputValue(),
                result.outputValue(), event.getProbability(), explanation);
    }

    /**
     * Evento de resultado, con el cálculo de si la victoria cuenta como rara.
     */
    public static void fireResult(UpgraderPlugin plugin, UUID playerId, String playerName,
                                  ProbabilityResult result, boolean success, ItemStack target,
                                  List<ItemStack> inputs, boolean lossProtected) {
        // Without listeners the rare-win check, including the LuckSettings lookup, never runs.
        if (result == null || UpgradeResultEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return;
        }

        // The default is 0.003, and negative config values become 0. Because the probability must
        // be above 0 and at most the threshold, a threshold of 0 rules out any rare win. Example:
        // with 0.003, a win at 0.002 is rare if LuckSettings accepts the input value, while a win
        // at 0.004 is not.
        double threshold = Math.max(0.0D, plugin.getConfig().getDouble("rare-win.threshold", 0.003D));
        boolean rare = success && result.probability() > 0.0D && result.probability() <= threshold
                && LuckSettings.of(plugin)
                .countsForRareWin(result.inputValue());
        // The result's output amount is passed as the event's amount. The result's input value is
        // forwarded and then normalized by the event.
        Bukkit.getPluginManager().callEvent(new UpgradeResultEvent(playerId, playerName, success,
                result.probability(), result.input(), result.inputAmount(), inputs, target,
                result.outputAmount(), lossProtected, rare, result.inputValue()));
    }
}
