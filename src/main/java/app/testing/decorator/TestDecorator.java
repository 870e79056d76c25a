/*
 * Forwards running, counting and toString to the wrapped delegate Test; run goes through runTest,
 * so a subclass can override runTest to act around the delegated run.
 */
package app.testing.decorator;

import app.testing.core.Test;
import app.testing.core.TestDecoratorBase;
import app.testing.core.TestResult;

public class TestDecorator extends TestDecoratorBase implements Test {

    protected Test delegate;

    public void runTest(TestResult result) {
        delegate.run(result);
    }

    public int countTestCases() {
        return delegate.countTestCases();
    }

    public void run(TestResult result) {
        runTest(result);
    }

    public String toString() {
        return delegate.toString();
    }

    public Test getTest() {
        return delegate;
    }
}
