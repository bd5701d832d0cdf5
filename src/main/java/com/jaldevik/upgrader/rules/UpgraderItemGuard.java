/*
 * Keeps the Upgrader item out of crafting and of the stations listed in GUARDED by listening to
 * prepare, craft, click, drag and item-move events. The prepare handlers clear the output whenever
 * the Upgrader sits among the inputs, while the craft, click and drag handlers cancel the action
 * and tell the player why. register must run once to bind both the annotated handlers and, where
 * the server has it, the crafter event found by reflection. Every identity check goes through
 * isUpgrader, so what counts as the Upgrader is decided in one place.
 */
package com.jaldevik.upgrader.rules;

import com.jaldevik.upgrader.UpgraderPlugin;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.block.Container;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Bloquea el uso del item Upgrader como ingrediente: anula resultados de crafteo, yunque,
 * herreria y piedra de amolar que lo contengan, e impide meterlo a mano, arrastrando o por
 * automatismo en las estaciones listadas en {@link #GUARDED}.
 */
public final class UpgraderItemGuard implements Listener {

    /** Tipos de inventario en los que el Upgrader no puede colocarse. */
    private static final Set<String> GUARDED = Set.of(
            "WORKBENCH", "CRAFTING", "CRAFTER",
            "ANVIL", "SMITHING", "SMITHING_NEW", "GRINDSTONE",
            "LOOM", "CARTOGRAPHY", "STONECUTTER",
            "ENCHANTING", "BEACON", "BREWING",
            "FURNACE", "BLAST_FURNACE", "SMOKER",
            "MERCHANT");

    private final UpgraderPlugin plugin;

    public UpgraderItemGuard(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registra los listeners. {@code CrafterCraftEvent} no existe en todas las versiones, por eso
     * se enlaza con reflexion.
     */
    public void register() {
        // Binds every @EventHandler method of this class; onCrafterCraft has no annotation and is
        // bound separately below.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        try {
            // asSubclass throws ClassCastException if the class found is not an Event, which the
            // catch also covers.
            Class<? extends Event> crafterClass = Class.forName("org.bukkit.event.block.CrafterCraftEvent")
                    .asSubclass(Event.class);

            // The final true is ignoreCancelled and HIGH matches the annotated handlers; the
            // lambda ignores its listener argument and calls onCrafterCraft on this instance.
            Bukkit.getPluginManager().registerEvent(crafterClass, this, EventPriority.HIGH, (listener, event) -> onCrafterCraft(event), plugin, true);
        } catch (ClassNotFoundException | ClassCastException | LinkageError ignored) {
            // Sin ese evento: las demas estaciones siguen cubiertas.
        }
    }

    /** Identidad del Upgrader. Toda comprobacion pasa por aqui. */
    private boolean isUpgrader(ItemStack stack) {
        return plugin.upgraderItem().isUpgrader(stack);
    }

    private boolean containsUpgrader(ItemStack[] matrix) {
        // A null array counts as containing no Upgrader.
        if (matrix == null) {
            return false;
        }
        for (ItemStack stack : matrix) {
            if (isUpgrader(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean guarded(Inventory inventory) {
        // Matching on the type's name rather than the enum constant means names missing on the
        // running server simply never match.
        return inventory != null && GUARDED.contains(inventory.getType().name());
    }

    /** Vacia el resultado en cuanto se forma una receta con el Upgrader. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Clearing the result leaves the grid untouched; the player just sees no output.
        if (containsUpgrader(event.getInventory().getMatrix())) {
            event.getInventory().setResult(null);
        }
    }

    /** Cinturon: si alguien fuerza el click sobre el resultado, se anula. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // ignoreCancelled skips crafts another plugin already blocked, so those get no extra
        // message.
        if (containsUpgrader(event.getInventory().getMatrix())) {
            event.setCancelled(true);
            notify(event.getWhoClicked());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // getContents covers every anvil slot, so the Upgrader is caught in any input position.
        if (containsUpgrader(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        // Same rule for the smithing table: any slot holding the Upgrader empties the result.
        if (containsUpgrader(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareGrindstone(PrepareGrindstoneEvent event) {
        // And the same for the grindstone.
        if (containsUpgrader(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    /**
     * Impide colocar el Upgrader en una estacion protegida con un click: con el cursor, con una
     * tecla numerica, con el cambio a la mano secundaria o con Shift+click desde el inventario
     * del jugador.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Inventory inventory = event.getInventory();
        // Only the open top inventory decides; clicks while a non-guarded container is open always
        // pass.
        if (!guarded(inventory)) {
            return;
        }
        ItemStack current = null;
        int rawSlot = event.getRawSlot();
        // Raw slots below the top inventory's size belong to the station; higher ones are the
        // player's own inventory and negative ones lie outside the window.
        boolean inTop = rawSlot >= 0 && rawSlot < inventory.getSize();

        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Shift+click desde el inventario del jugador hacia la estacion; en mesa y crafteo
            // 2x2 no se comprueba.
            String type = inventory.getType().name();
            // A shift-click inside the station (inTop) is never checked here, so the Upgrader can
            // always be taken back out.
            if (!inTop && !"WORKBENCH".equals(type) && !"CRAFTING".equals(type)) {
                current = event.getCurrentItem();
            }
        } else if (inTop) {
            // Se mete/intercambia algo en la estacion: lo evaluamos segun como se mete.
            if (event.getClick() == ClickType.NUMBER_KEY) {
                // The pressed key selects the hotbar item that would move into the clicked slot; a
                // negative value leaves current null.
                int hotbarButton = event.getHotbarButton();
                current = hotbarButton >= 0
                        ? event.getWhoClicked().getInventory().getItem(hotbarButton) : null;
            } else if ("SWAP_OFFHAND".equals(event.getClick().name())) {
                // Compared by name so the constant is never referenced directly; the off-hand item
                // is what would enter the slot.
                current = event.getWhoClicked().getInventory().getItemInOffHand();
            } else {
                // Resto de clicks: mete el cursor (o lo intercambia con el de la celda).
                current = event.getCursor();
            }
        }

        // current stays null for clicks that put nothing into the station, such as a plain click
        // in the player's own inventory.
        if (isUpgrader(current)) {
            event.setCancelled(true);
            notify(event.getWhoClicked());
        }
    }

    /** Arrastrar el Upgrader con el cursor sobre cualquier slot de una estacion protegida. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory inventory = event.getInventory();
        // getOldCursor is the stack as it was before the drag spread it over the slots.
        if (!guarded(inventory) || !isUpgrader(event.getOldCursor())) {
            return;
        }
        // La estacion vive en los slots crudos [0, tamano del top); se bloquea si el arrastre la toca.
        for (int rawSlot : event.getRawSlots()) {
            // One station slot is enough to block the whole drag, even if the other slots are in
            // the player's inventory.
            if (rawSlot >= 0 && rawSlot < inventory.getSize()) {
                event.setCancelled(true);
                notify(event.getWhoClicked());
                return;
            }
        }
    }

    /** Tolvas y demas transferencias automaticas hacia una estacion protegida. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // No player is involved, so the transfer is cancelled without a message.
        if (isUpgrader(event.getItem()) && guarded(event.getDestination())) {
            event.setCancelled(true);
        }
    }

    /** Crafter automatico (enlazado por reflexion). */
    private void onCrafterCraft(Event event) {
        // The event arrives untyped; it must be both a block event and cancellable, otherwise it
        // is left alone.
        if (!(event instanceof BlockEvent blockEvent) || !(event instanceof Cancellable cancellable)) {
            return;
        }
        // Keeps the method from acting on an already cancelled event whatever flag it is bound
        // with.
        if (cancellable.isCancelled()) {
            return;
        }
        try {
            // The block state is read as a container and the craft is cancelled when any of its
            // slots holds the Upgrader.
            if (blockEvent.getBlock().getState() instanceof Container container
                    && containsUpgrader(container.getInventory().getContents())) {
                cancellable.setCancelled(true);
            }
        } catch (RuntimeException ignored) {
            // Crafter sin contenido legible: no tocamos nada que no entendamos.
        }
    }

    private void notify(HumanEntity entity) {
        // Only players get the message; other HumanEntity types are skipped.
        if (entity instanceof Player player) {
            plugin.messages().send(player, "rules.item-not-ingredient");
        }
    }
}
