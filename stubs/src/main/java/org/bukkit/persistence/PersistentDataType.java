/*
 * Stand-in for the Bukkit/Paper API, written for this project: the type of a value kept in a
 * persistent data container. P is the stored type, C the type callers use; the stand-in has only
 * the primitive byte type, where both are the same.
 */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<C> getComplexType();

    /** A type stored as itself. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
