/*
 * Carries a provider's answer as a success flag plus message; instances come only from success(),
 * which leaves the message null, or fail(msg), which keeps the given text.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/** A provider's answer: success, or failure with the provider's message. */
public class ResponseData {
    private final boolean success;
    private final String msg;

    private ResponseData(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static ResponseData success() {
        return new ResponseData(true, null);
    }

    public static ResponseData fail(String msg) {
        return new ResponseData(false, msg);
    }

    public boolean isFail() {
        return !success;
    }

    public String getMsg() {
        return msg;
    }
}
