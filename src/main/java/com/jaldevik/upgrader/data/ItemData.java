package com.jaldevik.upgrader.data;

import org.bukkit.Material;

/**
 * Definicion de un objeto valido.
 */
public record ItemData(
        String id,
        Material material,
        String displayName,
        int maxStackSize,
        boolean block,
        boolean edible
) {
}
