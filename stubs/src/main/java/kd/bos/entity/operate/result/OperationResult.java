package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's operation result: success and the ids it touched. */
public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
