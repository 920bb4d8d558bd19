package nl.torbevel.snotes;

/**
 * Receives the outcome of a FingerprintHandler session.
 */
public interface FingerprintCallback {

    void fingerPrintOnSuccess(String password);

    void fingerPrintOnError(String notOk);
}
