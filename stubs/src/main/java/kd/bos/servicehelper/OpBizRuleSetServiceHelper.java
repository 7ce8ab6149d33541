package kd.bos.servicehelper;

/** Stand-in of the platform's service of operation business rules: the stand-in keeps no rule cache to clear. */
public class OpBizRuleSetServiceHelper {
    public static void clearCache() {
    }
}
