package kd.bos.bill;

/** Stand-in of the platform's bill status. */
public enum BillOperationStatus {
    VIEW
}
