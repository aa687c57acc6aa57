package lt.lanlelin.protegus2.serialized_objects;

/**
 * What every reply of the alarm server carries: success, the error text when it failed, and
 * whether the user is logged in.
 */
public class ServerResult {
    private boolean success;
    private String error;
    private boolean logged_in;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public boolean getLoggedIn() {
        return logged_in;
    }
}
