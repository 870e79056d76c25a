package app.testing.core;

/**
 * A single test whose body is runTest; running it hands it to the TestResult.
 */
public abstract class TestCase implements Test {

    public int countTestCases() {
        return 1;
    }

    /**
     * Hands itself to result.run, which decides how runTest gets invoked.
     */
    public void run(TestResult result) {
        result.run(this);
    }

    protected abstract void runTest() throws Throwable;
}
