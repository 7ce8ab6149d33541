package kd.bos.servicehelper.permission;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's permission service: function permissions are rows of perm_userperm
 * (user, app, entity, permitem); encryption with the key of an encryption scheme
 * (entity perm_encryptscheme), AES-GCM with the SHA-256 of the key text; the cipher text is
 * Base64 of IV and sealed data. Answers {"success": true, "data": ...} or {"success": false, "message": ...}.
 */
public class PermissionServiceHelper {
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Whether the user holds the permission item on the entity of the app. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
        return !Store.load("perm_userperm", new QFilter[]{filter}, null).isEmpty();
    }

    public static JSONObject encryptData(long schemeId, String data) {
        return crypt(schemeId, Cipher.ENCRYPT_MODE, data);
    }

    public static JSONObject decryptData(long schemeId, String data) {
        return crypt(schemeId, Cipher.DECRYPT_MODE, data);
    }

    private static JSONObject crypt(long schemeId, int mode, String data) {
        JSONObject result = new JSONObject(true);
        DynamicObject scheme = Store.loadOne("perm_encryptscheme", schemeId);
        try {
            if (scheme == null) {
                throw new GeneralSecurityException("加密方案不存在：" + schemeId);
            }
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(scheme.getString("key").getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_BYTES];
                RANDOM.nextBytes(iv);
                cipher.init(mode, key, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                result.put("data", Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array()));
            } else {
                byte[] all = Base64.getDecoder().decode(data);
                cipher.init(mode, key, new GCMParameterSpec(128, all, 0, IV_BYTES));
                result.put("data", new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8));
            }
            result.put("success", true);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
