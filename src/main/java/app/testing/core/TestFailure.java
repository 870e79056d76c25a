package app.testing.core;

/**
 * Pairs a test with the throwable it failed with.
 */
public class TestFailure {
    /**
     * Protected fields, set only by the constructor shown here.
     */
    protected Test failedTest;
    protected Throwable thrownException;

    public TestFailure(Test failedTest, Throwable thrownException) {
        this.failedTest = failedTest;
        this.thrownException = thrownException;
    }
}
