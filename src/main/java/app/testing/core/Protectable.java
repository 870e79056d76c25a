package app.testing.core;

/**
 * A block of code whose throwables TestResult records instead of passing them on.
 */
public interface Protectable {

    /**
     * Any Throwable, Errors included, may escape from here to TestResult.
     */
    void protect() throws Throwable;
}
