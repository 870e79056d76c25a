package app.testing.core;

/**
 * Base class of the test decorators.
 */
public class TestDecoratorBase {
}
