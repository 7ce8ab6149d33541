package kd.bos.util;

/** Stand-in of the platform's string helpers (the same as kd.bos.dataentity.utils.StringUtils). */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
