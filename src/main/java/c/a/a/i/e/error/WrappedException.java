/*
 * Checked Throwable that wraps another error as its cause, as TableRef does.
 */
package c.a.a.i.e.error;

public class WrappedException extends Throwable {
    public WrappedException(Throwable error) {
        super(error);
    }
}
