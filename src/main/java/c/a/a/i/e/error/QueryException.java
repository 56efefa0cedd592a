/*
 * Checked Throwable that carries either a query error message or a cause.
 */
package c.a.a.i.e.error;

public class QueryException extends Throwable {
    public QueryException(String message) {
        super(message);
    }

    public QueryException(Throwable e) {
        super(e);
    }
}
