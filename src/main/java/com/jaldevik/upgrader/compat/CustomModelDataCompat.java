/*
 * Decides whether item meta carries custom model data, covering both the single-number form and
 * the component form, which is reached only through reflection. The reflective methods are looked
 * up once at class load. When the component exists but cannot be inspected, each step falls back
 * towards answering true.
 */
package com.jaldevik.upgrader.compat;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.bukkit.inventory.meta.ItemMeta;

public final class CustomModelDataCompat {

    private static final Method HAS_COMPONENT = method(ItemMeta.class, "hasCustomModelDataComponent");
    private static final Method GET_COMPONENT = method(ItemMeta.class, "getCustomModelDataComponent");
    /**
     * Must stay declared after GET_COMPONENT, because componentLists reads that field during
     * static initialisation and would otherwise see null.
     */
    private static final Method[] COMPONENT_LISTS = componentLists();

    private CustomModelDataCompat() {
    }

    public static boolean hasCustomModelData(ItemMeta meta) {
        if (meta == null) {
            return false;
        }
        // The direct check runs first; if it throws, the component route below is still tried.
        try {
            if (meta.hasCustomModelData()) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (HAS_COMPONENT == null) {
            return false;
        }
        try {
            if (!Boolean.TRUE.equals(HAS_COMPONENT.invoke(meta))) {
                return false;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
        // The component is reported present but its lists cannot be read, so presence alone
        // counts.
        if (GET_COMPONENT == null || COMPONENT_LISTS.length == 0) {
            return true;
        }
        try {
            Object component = GET_COMPONENT.invoke(meta);
            if (component == null) {
                return true;
            }
            for (Method listGetter : COMPONENT_LISTS) {
                Object list = listGetter.invoke(component);
                if (list instanceof Collection<?> c && !c.isEmpty()) {
                    return true;
                }
                if (list instanceof Map<?, ?> m && !m.isEmpty()) {
                    return true;
                }
                // A getter returning any other non-null type is treated as holding data.
                if (list != null && !(list instanceof Collection) && !(list instanceof Map)) {
                    return true;
                }
            }
            // Reached only when every list getter returned null or an empty collection or map,
            // such as a component with no floats, flags, strings or colours.
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private static Method[] componentLists() {
        if (GET_COMPONENT == null) {
            return new Method[0];
        }
        final Class<?> comp = GET_COMPONENT.getReturnType();
        // Getters missing from the component type are skipped, and the array is trimmed to the n
        // found, so two found getters give an array of length 2.
        final String[] names = {"getFloats", "getFlags", "getStrings", "getColors"};
        final Method[] out = new Method[names.length];
        int n = 0;
        for (String name : names) {
            Method m = method(comp, name);
            if (m != null) {
                out[n++] = m;
            }
        }
        final Method[] trimmed = new Method[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static Method method(Class<?> owner, String name) {
        try {
            return owner.getMethod(name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
