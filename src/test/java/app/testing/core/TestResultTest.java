/*
 * Checks how TestResult records a TestCase run. A listener registered before each test appends
 * start, error, failure and end markers to the shared events list, and each case built by
 * caseThrowing appends "body" when its body runs. The tests compare that order and the sizes of
 * failures and errors: an AssertionFailure counts as a failure, any other throwable as an error,
 * and runCount adds countTestCases per run.
 */
package app.testing.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestResultTest {

    /**
     * Written by both the listener and the case bodies, so one list holds the order of every call
     * in a run; JUnit builds a fresh instance per test, so it starts empty.
     */
    private final List<String> events = new ArrayList<>();
    private final TestResult result = new TestResult();

    /** A TestCase whose body logs itself, then throws the given throwable if any. */
    private TestCase caseThrowing(final Throwable thrown) {
        return new TestCase() {
            protected void runTest() throws Throwable {
                events.add("body");
                // A null throwable gives a passing body.
                if (thrown != null) {
                    throw thrown;
                }
            }
        };
    }

    @org.junit.Before
    public void listen() {
        result.addListener(new TestListener() {
            public void addError(Test test, Throwable t) {
                events.add("error " + t.getMessage());
            }

            public void addFailure(Test test, AssertionFailure e) {
                events.add("failure " + e.getMessage());
            }

            public void endTest(Test test) {
                events.add("end");
            }

            public void startTest(Test test) {
                events.add("start");
            }
        });
    }

    @org.junit.Test
    public void passingBodyRunsBetweenStartAndEndWithNothingRecorded() {
        caseThrowing(null).run(result);

        assertEquals(Arrays.asList("start", "body", "end"), events);
        assertEquals(0, result.failures.size());
        assertEquals(0, result.errors.size());
    }

    @org.junit.Test
    public void assertionFailureIsRecordedAsFailureNotError() {
        // The message goes into the listener's event, so "failure boom" shows which callback
        // received it.
        caseThrowing(new AssertionFailure("boom")).run(result);

        assertEquals(Arrays.asList("start", "body", "failure boom", "end"), events);
        assertEquals(1, result.failures.size());
        assertEquals(0, result.errors.size());
    }

    @org.junit.Test
    public void otherExceptionIsRecordedAsErrorNotFailure() {
        caseThrowing(new IllegalStateException("boom")).run(result);

        assertEquals(Arrays.asList("start", "body", "error boom", "end"), events);
        assertEquals(0, result.failures.size());
        assertEquals(1, result.errors.size());
    }

    @org.junit.Test
    public void runCountGrowsByCountTestCasesOfEachRun() {
        // The empty body passes and countTestCases is 3, so runCount ends at 3 + 1 = 4 after the
        // one-case run, not 2 as one per run call would give.
        TestCase threeCases = new TestCase() {
            public int countTestCases() {
                return 3;
            }

            protected void runTest() {
            }
        };

        threeCases.run(result);
        caseThrowing(null).run(result);

        assertEquals(4, result.runCount);
    }
}
