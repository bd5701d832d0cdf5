/*
 * Hands items to players. give tries the inventory first and sends whatever does not fit to the
 * pending delivery store, filed under the group of the player's world; if the player cannot
 * receive, the whole batch goes there. claim and claimGroup later move pending items from the
 * current world's group back into the inventory, through a callback that returns what still does
 * not fit. Manual claims go through a per-player cooldown kept in lastManualClaim, while the join
 * path claims with no cooldown and no empty message. sanitize filters and clones input stacks
 * before any use.
 */
package com.jaldevik.upgrader.data;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Entrega uniforme de objetos: todo lo que se le da a un jugador pasa por aqui.
 *
 * Si el jugador no puede recibir (desconectado o muerto) o no cabe todo en el
 * inventario, lo que falta queda como entrega pendiente, anclada al grupo del
 * mundo. Tras una entrega se guarda el inventario del jugador, salvo que se
 * desactive en config (item-delivery.save-player-data).
 *
 * El claim manual lleva un cooldown corto por jugador
 * (item-delivery.claim-cooldown-seconds, 0 lo apaga).
 */
public final class ItemDelivery {

    private final UpgraderPlugin plugin;
    /** Ultimo claim manual de cada jugador, en ms (cooldown anti-spam). */
    private final Map<UUID, Long> lastManualClaim = new HashMap<>();
    /**
     * Makes only the first failed player save log, once for the life of this object; later
     * failures are silent.
     */
    private boolean saveWarned;

    public ItemDelivery(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /** Puede recibir objetos: online y vivo. */
    public static boolean canReceive(Player player) {
        return player != null && player.isOnline() && !player.isDead();
    }

    /**
     * Entrega un lote al instante si el jugador puede; en caso contrario lo
     * guarda todo como entrega pendiente. Devuelve cuantos objetos quedaron
     * pendientes (0 si se entrego todo).
     */
    public int give(Player player, Collection<ItemStack> items) {
        if (player == null) {
            return 0;
        }
        // Working on clones keeps inventory adds from changing the caller's stacks.
        List<ItemStack> copies = sanitize(items);
        if (copies.isEmpty()) {
            return 0;
        }
        UUID playerId = player.getUniqueId();
        if (!canReceive(player)) {
            // Example: 40 items for a dead player are all stored under the group of their current
            // world, and give returns 40.
            plugin.pendingDeliveries().add(playerId, copies, group(player));
            int pending = amount(copies);
            // Solo se avisa si sigue conectado.
            if (player.isOnline()) {
                plugin.messages().send(player, "delivery-pending-dead",
                        Map.of("amount", Integer.toString(pending)));
            }
            return pending;
        }
        List<ItemStack> leftovers = new ArrayList<>();
        for (ItemStack stack : copies) {
            // addItem returns the part that did not fit, keyed by index; only those values are
            // kept as leftovers.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack.clone());
            leftovers.addAll(overflow.values());
        }
        savePlayerData(player);
        // Example: 100 items with room for 64 leave 36 as leftovers, which are stored as pending,
        // announced and returned.
        if (leftovers.isEmpty()) {
            return 0;
        }
        plugin.pendingDeliveries().add(playerId, leftovers, group(player));
        int pending = amount(leftovers);
        plugin.messages().send(player, "delivery-pending",
                Map.of("amount", Integer.toString(pending)));
        return pending;
    }

    /**
     * Manda un lote directamente a la entrega pendiente, sin intentar meterlo
     * en el inventario.
     */
    public void toPending(UUID playerId, Collection<ItemStack> items) {
        List<ItemStack> copies = sanitize(items);
        if (playerId == null || copies.isEmpty()) {
            return;
        }
        // Without a group argument, the store's two-argument add decides where the items go.
        plugin.pendingDeliveries().add(playerId, copies);
    }

    /**
     * Igual que toPending, pero anclada al grupo indicado.
     */
    public void toPending(UUID playerId, Collection<ItemStack> items, String group) {
        List<ItemStack> copies = sanitize(items);
        if (playerId == null || copies.isEmpty()) {
            return;
        }
        plugin.pendingDeliveries().add(playerId, copies, group);
    }

    public boolean hasPending(UUID playerId) {
        return pendingAmount(playerId) > 0;
    }

    /** Objetos en espera del jugador, sumando todos los grupos. */
    public int pendingAmount(UUID playerId) {
        return plugin.pendingDeliveries().totalAmount(playerId);
    }

    /**
     * Intenta colocar tanto inventario como quepa. Devuelve cuantos objetos
     * se entregaron ahora. El cooldown se aplica si {@code announceEmpty}.
     */
    public int claim(Player player, boolean announceEmpty) {
        // Manual claims announce an empty result and are rate limited; passing false turns off
        // both.
        return claim(player, announceEmpty, announceEmpty);
    }

    /**
     * claim con control del cooldown: con {@code limitCooldown} se aplica y se
     * registra el cooldown del claim manual.
     */
    public int claim(Player player, boolean announceEmpty, boolean limitCooldown) {
        if (player == null || !player.isOnline()) {
            return 0;
        }
        if (player.isDead()) {
            if (announceEmpty) {
                plugin.messages().send(player, "claim-dead");
            }
            return 0;
        }
        // Si el mundo actual esta denegado, avisa con el motivo y no recoge.
        String denied = plugin.worldPolicy().denyReason(player);
        if (denied != null) {
            if (announceEmpty) {
                plugin.worldPolicy().sendDenied(player, denied);
            }
            return 0;
        }
        UUID playerId = player.getUniqueId();
        // The cooldown is recorded before the amount check, so even a claim that finds nothing
        // starts it.
        if (limitCooldown && onClaimCooldown(playerId)) {
            plugin.messages().send(player, "claim-cooldown");
            return 0;
        }
        // Solo se recoge lo del grupo del mundo actual.
        String group = group(player);
        if (plugin.pendingDeliveries().amount(playerId, group) <= 0) {
            // Nada en este grupo: si hay pendiente en otros, solo informa.
            if (!notifyOtherGroups(player, group) && announceEmpty) {
                plugin.messages().send(player, "claim-empty");
            }
            return 0;
        }
        int delivered = claimGroup(player, group, announceEmpty);
        // Avisa de lo que quede pendiente en otros grupos.
        notifyOtherGroups(player, group);
        return delivered;
    }

    /**
     * Recoge SOLO lo pendiente en {@code group}. Devuelve cuantos objetos se
     * entregaron.
     */
    public int claimGroup(Player player, String group, boolean announceEmpty) {
        if (player == null || !player.isOnline() || player.isDead()) {
            return 0;
        }
        UUID playerId = player.getUniqueId();
        PendingDeliveryStore pending = plugin.pendingDeliveries();
        // Sin persistencia operativa no se reparte; se avisa al jugador.
        if (!pending.readyToDeliver()) {
            if (announceEmpty) {
                plugin.messages().send(player, "claim-unsafe");
            } else {
                notifyPending(player);
            }
            return 0;
        }

        // The callback places each stack and returns what did not fit; the result then gives the
        // total, delivered and remaining amounts.
        PendingDeliveryStore.ClaimResult result = pending.claim(playerId, group, stacks -> {
            List<ItemStack> overflow = new ArrayList<>();
            for (ItemStack stack : stacks) {
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack.clone());
                overflow.addAll(leftover.values());
            }
            return overflow;
        });
        if (result.total() <= 0) {
            if (announceEmpty) {
                plugin.messages().send(player, "claim-empty");
            }
            return 0;
        }

        // Example: 100 pending with room for 64 gives delivered 64 and remaining 36, so both
        // messages are sent and 64 is returned.
        if (result.delivered() > 0) {
            // Solo se guarda el inventario si el almacen quedo consistente.
            if (result.consistent()) {
                savePlayerData(player);
            }
            plugin.messages().send(player, "pending-delivered",
                    Map.of("amount", Integer.toString(result.delivered())));
        }
        if (result.remaining() > 0) {
            plugin.messages().send(player, "pending-remaining",
                    Map.of("amount", Integer.toString(result.remaining())));
        }
        return result.delivered();
    }

    /**
     * Comprueba si sigue el cooldown del claim manual y, si no, lo registra.
     * Cuando el mapa pasa de 256 entradas se podan las ya caducadas.
     */
    private boolean onClaimCooldown(UUID playerId) {
        // Seconds come from config with a default of 2, and a negative value becomes 0, which
        // turns the cooldown off; for example, 2 gives 2000 ms.
        long cooldownMs = Math.max(0L, plugin.getConfig()
                .getLong("item-delivery.claim-cooldown-seconds", 2L)) * 1000L;
        if (cooldownMs <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = lastManualClaim.get(playerId);
        // A refused claim does not reset the time, so the wait counts from the last accepted
        // claim: with 2000 ms, a claim at 1500 ms is refused and one at 2000 ms is allowed.
        if (last != null && now - last < cooldownMs) {
            return true;
        }
        if (lastManualClaim.size() > 256) {
            // Pruning only runs on an accepted claim while the map holds more than 256 players,
            // and it removes only expired times.
            lastManualClaim.values().removeIf(time -> now - time >= cooldownMs);
        }
        lastManualClaim.put(playerId, now);
        return false;
    }

    /**
     * Vuelca el inventario del jugador a disco tras una entrega. Se puede
     * desactivar en la config.
     */
    public void savePlayerData(Player player) {
        if (player == null || !player.isOnline()
                || !plugin.getConfig().getBoolean("item-delivery.save-player-data", true)) {
            return;
        }
        try {
            player.saveData();
        } catch (RuntimeException e) {
            // Un guardado fallido no puede tumbar la entrega; se avisa una sola vez.
            if (!saveWarned) {
                saveWarned = true;
                plugin.getLogger().warning("No se pudo guardar el inventario de un jugador"
                        + " tras una entrega: " + e.getMessage());
            }
        }
    }

    /** Grupo del mundo del jugador, para anclar las entregas. */
    private String group(Player player) {
        // Uses the player's world, so moving to a world in another group changes which pending
        // items a claim can reach.
        return plugin.worldPolicy().group(player.getWorld());
    }

    /**
     * Avisa de lo que quedo pendiente en grupos distintos al actual. Devuelve
     * si hubo aviso.
     */
    private boolean notifyOtherGroups(Player player, String currentGroup) {
        int amount = 0;
        List<String> groups = new ArrayList<>();
        for (Map.Entry<String, Integer> entry
                : plugin.pendingDeliveries().amountsByGroup(player.getUniqueId()).entrySet()) {
            // Only other groups are summed. For example, with default holding 10 and other holding
            // 5 while the player is in default, the message gives amount 5 and groups "other".
            if (!entry.getKey().equals(currentGroup)) {
                amount += entry.getValue();
                groups.add(entry.getKey());
            }
        }
        if (amount <= 0) {
            return false;
        }
        plugin.messages().send(player, "rules.pending-other-group",
                Map.of("amount", Integer.toString(amount), "groups", String.join(", ", groups)));
        return true;
    }

    /**
     * Entrega automatica al entrar. Si no procede (desactivada, jugador muerto
     * o mundo denegado), solo avisa de lo pendiente.
     */
    public void onJoin(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        // Auto claim needs the config flag, a living player and an allowed world; if any condition
        // fails, the player only gets a notice.
        if (plugin.getConfig().getBoolean("item-delivery.auto-claim", true)
                && !player.isDead() && plugin.worldPolicy().denyReason(player) == null) {
            // No cooldown and no empty message on join, although items in other groups are still
            // announced.
            claim(player, false, false);
        } else {
            notifyPending(player);
        }
    }

    /** Avisa de cuantos objetos tiene pendientes el jugador. */
    public void notifyPending(Player player) {
        // Counts every group, not only the current world's.
        int pending = pendingAmount(player.getUniqueId());
        if (pending > 0) {
            plugin.messages().send(player, "pending-notice",
                    Map.of("amount", Integer.toString(pending)));
        }
    }

    private static List<ItemStack> sanitize(Collection<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        if (items == null) {
            return copies;
        }
        for (ItemStack stack : items) {
            // Null, air and non-positive stacks are dropped; a null collection gives an empty
            // list.
            if (stack != null && !stack.getType().isAir() && stack.getAmount() > 0) {
                copies.add(stack.clone());
            }
        }
        return copies;
    }

    private static int amount(Collection<ItemStack> items) {
        int total = 0;
        for (ItemStack stack : items) {
            if (stack != null) {
                // Negative amounts count as zero.
                total += Math.max(0, stack.getAmount());
            }
        }
        return total;
    }
}
