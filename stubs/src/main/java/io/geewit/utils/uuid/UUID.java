package io.geewit.utils.uuid;

/**
 * Stand-in for geewit's UUID (no version on Maven Central holds it): random ids from the JDK.
 */
public class UUID {
    public static java.util.UUID randomUUID() {
        return java.util.UUID.randomUUID();
    }
}
