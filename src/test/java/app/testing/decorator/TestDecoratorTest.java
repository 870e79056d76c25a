/*
 * Checks that TestDecorator forwards to the Test in its delegate field: run hands the same
 * TestResult to the delegate, and countTestCases returns the delegate's count.
 */
package app.testing.decorator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.testing.core.Test;
import app.testing.core.TestResult;

public class TestDecoratorTest {

    private TestResult ranWith;
    private final TestDecorator decorator = new TestDecorator();

    @org.junit.Before
    public void wrapDelegate() {
        decorator.delegate = new Test() {
            public int countTestCases() {
                return 3;
            }

            // Keeps the received result so the test can check identity with assertSame.
            public void run(TestResult result) {
                ranWith = result;
            }
        };
    }

    @org.junit.Test
    public void runPassesTheResultToTheDelegate() {
        TestResult result = new TestResult();

        decorator.run(result);

        assertSame(result, ranWith);
    }

    @org.junit.Test
    public void countTestCasesComesFromTheDelegate() {
        assertEquals(3, decorator.countTestCases());
    }
}
