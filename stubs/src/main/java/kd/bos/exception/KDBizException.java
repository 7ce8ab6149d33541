package kd.bos.exception;

/** Stand-in of the platform's business exception: the message a person is shown. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
