/*
 * Builds the idempotency settings for one handler call. The class name and the JSON form of the
 * parameter are joined with "#", hashed and encoded into the key, and fixed retention, routing,
 * storage and concurrency settings are added. The same class name and serialized parameter always
 * give the same key, so repeated calls share one idempotency record.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

public class IdempotentPropertiesUtils {

    /**
     * 根据handle的全路径类名以及相关参数
     *
     * @param className
     * @param param     参数
     * @return
     */
    public static IdempotentProperties generate(String className, Object param) {
        // The key follows the JSON text, so parameters that serialize differently get different
        // keys.
        String keyStr = className + "#" + SerializationUtils.toJsonString(param);
        IdempotentProperties idemProp = new IdempotentProperties();
        // Hashing keeps the key a fixed 44 characters, however long keyStr grows.
        idemProp.setIdempotentKey(encode(keyStr));
        // 14 days in milliseconds: 14*24*60*60 = 1,209,600 seconds, times 1000 = 1,209,600,000.
        idemProp.setAlivedTime(14 * 24 * 60 * 60 * 1000L);
        idemProp.setDbRoute(new DBRoute("scm"));
        idemProp.setStorageStrategy(StorageStrategyEnum.DB);
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }

    /**
     * 使用SHA-256计算消息摘要，并返回URL安全的Base64编码字符串
     *
     * @param message 要计算摘要的消息
     * @return 摘要的Base64编码字符串
     */
    private static String encode(String message) {
        try {
            // 创建MessageDigest实例
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 计算消息的哈希值
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is always 32 bytes.
            byte[] computation = digest.digest();
            // 使用Base64编码结果
            return Base64.getUrlEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // 如果找不到SHA-256算法，抛出异常
            throw new KDBizException(e, new ErrorCode("", String.format("MSISV-SHA256Base64Util:[%s] args:[%s]", e.getMessage(), message)));
        }
    }

}
