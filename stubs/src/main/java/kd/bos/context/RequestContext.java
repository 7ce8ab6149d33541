package kd.bos.context;

/** Stand-in of the platform's request context: the current user, set by the runner. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private String clientFullContextPath = "http://localhost/ierp/";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
