/*
 * Stand-in for the Bukkit/Paper API, written for this project: a change to an attribute carried
 * by an item (id, name, amount and how the amount applies).
 */
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;

public class AttributeModifier {

    public enum Operation {
        ADD_NUMBER
    }

    private final UUID uuid;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier m && m.uuid.equals(uuid) && m.name.equals(name)
                && Double.compare(m.amount, amount) == 0 && m.operation == operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, amount, operation);
    }
}
