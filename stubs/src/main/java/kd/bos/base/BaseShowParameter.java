package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Stand-in of the platform's show parameter of a base data form. */
public class BaseShowParameter extends BillShowParameter {
}
