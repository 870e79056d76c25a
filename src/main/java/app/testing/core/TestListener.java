package app.testing.core;

/**
 * Hears the events of a test run as TestResult reports them.
 */
public interface TestListener {

    void addError(Test test, Throwable t);

    /**
     * Failures arrive as AssertionFailure; other throwables come through addError.
     */
    void addFailure(Test test, AssertionFailure e);

    void endTest(Test test);

    void startTest(Test test);
}
