/*
 * Holds one material's evaluation: its value, the score derived from it, the reasons in display
 * order, the source, the recipe depth and a short detail. DifficultyEngine builds these for the
 * table and for fallback answers.
 */
package com.jaldevik.upgrader.engine;

import java.util.List;

import org.bukkit.Material;

/**
 * Resultado de evaluar un material.
 *
 * @param difficultyScore puntuacion que ve la formula de probabilidad: es el
 *                        valor pasado por la escala de {@link FormulaSettings}.
 * @param value valor del material de la tabla (la unidad economica).
 * @param reasons explicacion (en el orden en que se aplica).
 * @param source de donde salio el valor (tabla, familia, receta...).
 * @param depth profundidad de receta usada: 0 = valor directo sin receta.
 * @param detail resumen de la receta ("2x string + 1x stick") o material
 *               equivalente; vacio si no hay.
 */
public record DifficultyResult(Material material,
                               double difficultyScore,
                               double value,
                               List<String> reasons,
                               ValueCalculator.Source source,
                               int depth,
                               String detail) {

    /** Resultado sin informacion de receta. */
    public DifficultyResult(Material material, double difficultyScore,
                            double value, List<String> reasons) {
        // Fills in the fields that carry no recipe information: source FALLBACK, depth 0 and an
        // empty detail. A result built this way reads as a fallback, whatever its value.
        this(material, difficultyScore, value, reasons,
                ValueCalculator.Source.FALLBACK, 0, "");
    }
}
