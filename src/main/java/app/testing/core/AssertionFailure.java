/*
 * AssertionError subclass that TestResult.runProtected records as a failure rather than an error;
 * a null message is stored as an empty string.
 */
package app.testing.core;

public class AssertionFailure extends AssertionError {

    private static final long serialVersionUID = 1L;

    public AssertionFailure() {
    }

    public AssertionFailure(String message) {
        super(messageOrEmpty(message));
    }

    private static String messageOrEmpty(String message) {
        if (message == null) {
            return "";
        }
        return message;
    }
}
