package kd.bos.dataentity.resource;

/** Stand-in of the platform's resource texts: the given text, formatted with the args when there are any. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String component, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
