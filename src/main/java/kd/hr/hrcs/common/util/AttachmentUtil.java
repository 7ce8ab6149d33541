package kd.hr.hrcs.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.context.RequestContext;

/** Links to files: the full URL of a file's link, and a one-time link for a download. */
public class AttachmentUtil {
    /** The link as a full URL, under the request's client path when it is relative. */
    public static String genFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = RequestContext.get().getClientFullContextPath();
        return base.endsWith("/") || url.startsWith("/") ? base + url : base + "/" + url;
    }

    /** A one-time link to the same file, checked against the given entity and permission item. */
    public static String genDisposableUrl(String fullUrl, String entityNumber, String permItemId) {
        return fullUrl + (fullUrl.contains("?") ? "&" : "?") + "entitynum=" + entityNumber
                + "&permitemid=" + URLEncoder.encode(permItemId, StandardCharsets.UTF_8) + "&token=" + UUID.randomUUID();
    }
}
