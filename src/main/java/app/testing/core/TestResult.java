/*
 * Collects the outcome of a test run: runProtected records each thrown AssertionFailure in
 * failures and any other Throwable in errors, and each record is also forwarded to the registered
 * listeners. run drives one test case through startTest, runProtected and endTest in that order,
 * and startTest adds the test's case count to runCount. Changes to the lists and counter happen
 * under the object's lock, while listener loops iterate a copy taken under that lock. A listener
 * can therefore register another listener mid-loop without breaking the loop; the new one is first
 * notified on the next event.
 */
package app.testing.core;

import java.util.ArrayList;
import java.util.List;

public class TestResult {
    protected List<TestFailure> failures;
    protected List<TestFailure> errors;
    protected List<TestListener> listeners;
    protected int runCount;
    private boolean stopRequested;

    public TestResult() {
        this.failures = new ArrayList<>();
        this.errors = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.runCount = 0;
        this.stopRequested = false;
    }

    public synchronized void addError(Test test, Throwable t) {
        this.errors.add(new TestFailure(test, t));
        for (TestListener each : copyListeners()) {
            each.addError(test, t);
        }
    }

    public synchronized void addFailure(Test test, AssertionFailure e) {
        this.failures.add(new TestFailure(test, e));
        for (TestListener each : copyListeners()) {
            each.addFailure(test, e);
        }
    }

    /**
     * Registers a TestListener
     */
    public synchronized void addListener(TestListener listener) {
        listeners.add(listener);
    }

    private synchronized List<TestListener> copyListeners() {
        List<TestListener> result = new ArrayList<>();
        result.addAll(listeners);
        return result;
    }

    public void endTest(Test test) {
        for (TestListener each : copyListeners()) {
            each.endTest(test);
        }
    }

    protected void run(final TestCase test) {
        startTest(test);
        Protectable p = new Protectable() {
            public void protect() throws Throwable {
                test.runTest();
            }
        };
        runProtected(test, p);

        endTest(test);
    }

    /**
     * Runs the protectable, recording assertion failures and errors for the test.
     */
    public void runProtected(final Test test, Protectable p) {
        try {
            p.protect();
        } catch (AssertionFailure e) {
            addFailure(test, e);
        } catch (ThreadDeath e) { // don't catch ThreadDeath by accident
            throw e;
        } catch (Throwable e) {
            addError(test, e);
        }
    }

    public synchronized boolean isStopRequested() {
        return stopRequested;
    }

    public void startTest(Test test) {
        // Only the runCount update holds the lock; countTestCases and the listener calls run
        // outside it, so a slow listener does not block other threads that are adding results.
        int count = test.countTestCases();
        synchronized (this) {
            runCount += count;
        }
        for (TestListener each : copyListeners()) {
            each.startTest(test);
        }
    }
}
