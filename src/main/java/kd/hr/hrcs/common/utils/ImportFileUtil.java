package kd.hr.hrcs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/** The files a person uploads for an import. */
public class ImportFileUtil {
    /**
     * The local path of a copy of the uploaded file. The URL must be one of the platform's {@code type}
     * URLs ("type/download.do?id=..."); any other address is refused.
     */
    public static String checkUrl(String type, String url) {
        if (url == null || !url.contains(type + "/download.do?id=") || url.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("文件地址不合法，请重新上传文件。", "ImportFileUtil_0", "hrmp-hrcs-formplugin"));
        }
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Path local = Files.createTempFile("import", ".xlsx");
            local.toFile().deleteOnExit();
            Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING);
            return local.toString();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
