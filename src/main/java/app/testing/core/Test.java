package app.testing.core;

/**
 * A test that can be run and that reports how many test cases it holds.
 */
public interface Test {

    /**
     * How many cases run reports; a TestCase always returns 1.
     */
    int countTestCases();

    void run(TestResult result);
}
