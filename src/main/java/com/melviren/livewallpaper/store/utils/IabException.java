package com.melviren.livewallpaper.store.utils;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the information about the error, call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * The error this exception carries. The exception message is taken from it.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The message is read from r, so r must not be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * @return The result associated with this error
     */
    public IabResult getResult() {
        return mResult;
    }
}
