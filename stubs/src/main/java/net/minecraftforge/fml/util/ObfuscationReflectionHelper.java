// Stand-in for Forge's reflective access to private fields by their SRG name.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reads a private field of a host class by the name it carries in the running game. */
public class ObfuscationReflectionHelper {

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> owner, E instance, String fieldName) {
        try {
            Field f = owner.getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T) f.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    /** The field is missing or cannot be read. */
    public static class UnableToAccessFieldException extends RuntimeException {
        UnableToAccessFieldException(Exception cause) {
            super(cause);
        }
    }
}
