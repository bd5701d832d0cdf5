/*
 * Screens items offered as upgrade inputs and reports why one is refused. check returns early for
 * items without meta, then tests for filled containers and then for custom data; each test can be
 * turned off in config and both are on by default. A CustomModelData item is always rejected.
 * Foreign item models and PDC keys are rejected unless their namespace is vanilla, the plugin's
 * own, or listed in input-filter.allowed-namespaces, which is re-read on every check. Methods that
 * may be missing from the server API are looked up once by reflection, and their test is skipped
 * when they are absent.
 */
package com.jaldevik.upgrader.gui;

import com.jaldevik.upgrader.UpgraderPlugin;
import com.jaldevik.upgrader.compat.CustomModelDataCompat;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Beehive;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Jukebox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Rechazo de insumos que "esconden" otros ítems: contenedores con contenido y ítems con datos no
 * vanilla (CustomModelData, item model ajeno o claves PDC de otros namespaces). Los namespaces
 * declarados en input-filter.allowed-namespaces se aceptan para item model y PDC.
 */
final class InputFilter {

    /** Resultado del chequeo; {@link #messageKey(Verdict)} elige el mensaje según el caso. */
    enum Verdict { OK, FILLED_CONTAINER, CUSTOM_ITEM }

    // hasItemModel/getItemModel no existen en todas las versiones: si falta el método se
    // resuelve a null y el check de item-model queda desactivado.
    private static final Method HAS_ITEM_MODEL = method(ItemMeta.class, "hasItemModel");
    private static final Method GET_ITEM_MODEL = method(ItemMeta.class, "getItemModel");

    private final UpgraderPlugin plugin;
    private final String ownNamespace;

    InputFilter(UpgraderPlugin plugin) {
        this.plugin = plugin;
        // A throwaway key reads the plugin's namespace as the server derives it, so PDC keys
        // written under it are always accepted.
        this.ownNamespace = new NamespacedKey(plugin, "probe").getNamespace();
    }

    Verdict check(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            // Sin metadatos no hay nada que esconder.
            return Verdict.OK;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return Verdict.OK;
        }

        // The container test runs first, so an item that is both filled and custom is reported as
        // FILLED_CONTAINER.
        if (this.plugin.getConfig().getBoolean("input-filter.block-filled-containers", true)
                && hasContents(meta)) {
            return Verdict.FILLED_CONTAINER;
        }
        if (this.plugin.getConfig().getBoolean("input-filter.block-custom-items", true)
                && isCustom(stack, meta)) {
            return Verdict.CUSTOM_ITEM;
        }
        return Verdict.OK;
    }

    String messageKey(Verdict verdict) {
        // Every verdict other than FILLED_CONTAINER, including OK, maps to the custom-item key.
        // Call this only for rejections.
        return verdict == Verdict.FILLED_CONTAINER ? "input-filled-container" : "input-custom-item";
    }

    private boolean hasContents(ItemMeta meta) {
        // A bundle holding any item counts as filled.
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            return true;
        }
        if (meta instanceof BlockStateMeta blockStateMeta) {
            // Contenedores, tocadiscos y colmenas se revisan por su tipo; cualquier otro estado
            // se revisa por reflexión si expone getSnapshotInventory.
            try {
                // A block item with no stored state has nothing inside.
                if (!blockStateMeta.hasBlockState()) {
                    return false;
                }
                BlockState state = blockStateMeta.getBlockState();
                if (state instanceof Container container) {
                    return !isEmpty(container.getSnapshotInventory());
                }
                if (state instanceof Jukebox jukebox) {
                    return jukebox.hasRecord();
                }
                if (state instanceof Beehive beehive) {
                    return beehive.getEntityCount() > 0;
                }
                Method snapshot = method(state.getClass(), "getSnapshotInventory");
                // The reflective call must return an Inventory; any other return value is treated
                // as empty.
                if (snapshot == null || !(snapshot.invoke(state) instanceof Inventory inventory)) {
                    return false;
                }
                return !isEmpty(inventory);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // No se pudo inspeccionar el bloque: asumir contenido.
                return true;
            }
        }
        return false;
    }

    private boolean isEmpty(Inventory inventory) {
        if (inventory == null) return true;
        // Only slots that are non-null and not air count as contents.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) return false;
        }
        return true;
    }

    /** Un ítem con CustomModelData siempre cuenta como custom; uno con item model o PDC ajeno
     *  también, salvo que su namespace esté permitido o sea el del propio plugin. */
    private boolean isCustom(ItemStack stack, ItemMeta meta) {
        // Built once per call, so a config change takes effect on the next check.
        Set<String> allowed = allowedNamespaces();

        try {
            // An exception from the compat helper is swallowed, and the item goes on to the later
            // tests instead of being rejected.
            if (CustomModelDataCompat.hasCustomModelData(meta)) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        if (HAS_ITEM_MODEL != null && GET_ITEM_MODEL != null) {
            try {
                // An item model equal to the material's own key counts as vanilla. Other keys pass
                // only when their lower-cased namespace is on the allowed list. Unlike the PDC
                // loop, "minecraft" is not exempt here.
                if (Boolean.TRUE.equals(HAS_ITEM_MODEL.invoke(meta))
                        && GET_ITEM_MODEL.invoke(meta) instanceof NamespacedKey key
                        && !key.equals(stack.getType().getKey())
                        && !allowed.contains(key.getNamespace().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        // Any PDC key outside minecraft, the plugin's own namespace and the allowed list makes the
        // item custom.
        for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
            String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
            if ("minecraft".equals(namespace) || this.ownNamespace.equals(namespace)) continue;
            if (allowed.contains(namespace)) continue;
            return true;
        }
        return false;
    }

    private Set<String> allowedNamespaces() {
        Set<String> result = new HashSet<>();
        for (String value : this.plugin.getConfig().getStringList("input-filter.allowed-namespaces")) {
            if (value != null && !value.isBlank()) {
                // Blank entries are dropped. Values are trimmed and lower-cased, so " MyNs "
                // matches "myns".
                result.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Looks up a public no-argument method. Any failure returns null instead of throwing, and that
     * null is what disables the item-model test.
     */
    private static Method method(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
