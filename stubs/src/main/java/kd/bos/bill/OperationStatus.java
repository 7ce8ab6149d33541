package kd.bos.bill;

/** Stand-in of the platform's form status. */
public enum OperationStatus {
    ADDNEW, VIEW
}
