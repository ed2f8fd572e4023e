/*
 * Wraps an IabResult in a checked exception so billing failures can be thrown. The exception
 * message is the result's message. The int-and-String constructors build the IabResult themselves
 * and then delegate.
 */
package llc.chinesepod.android.utils.billing;

/**
 * A failed billing operation, carrying its IabResult.
 */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return result;
    }
}
