// Stand-in for the billing helper's result of a call (see IabHelper): success or failure.
package scot.appdevelopers.rnsalerts.util;

public class IabResult {
    private final boolean success;

    /**
     * The real IabResult takes a response code and message.
     */
    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
