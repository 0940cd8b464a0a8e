/*
 * Static hashing helpers: a CRC32 checksum rendered as eight hex digits with random letter case, a
 * SHA-256 hex digest of UTF-8 text, and a plain long-to-hex conversion.
 */
package com.data.ellanix.tng.consumer.crypto;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * 哈希函数相关工具类
 */
public class HashUtils {

    /**
     * 将传入的字符串进行CRC32计算，将结果以大小写相间的形式随机输出
     * @param rawString  传入的字符串
     * @return  8位的CRC32十六进制字符串
     */
    public static String genCRC32(final String rawString) {
        // Encodes with the platform default charset, whereas sha256Encode fixes UTF-8.
        byte[] bytes = rawString.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        String result = Long.toHexString(checksum.getValue());
        // Left-pads to eight digits: a checksum of 0xabc gives "abc", then "00000abc".
        if(result.length() < 8){
            StringBuilder sb = new StringBuilder();
            while(result.length() + sb.toString().length() < 8){
                sb.append("0");
            }
            result = sb.append(result).toString();
        }
        char[] instances = result.toCharArray();
        String resultCRc32 = "";
        for(char instance : instances){
            // Each hex letter's case is chosen independently per call, so equal inputs give
            // different strings; digits are unaffected, and comparing results requires ignoring
            // case.
            if(Math.random() < 0.5){
                resultCRc32 += String.valueOf(instance).toUpperCase();
            }else{
                resultCRc32 += String.valueOf(instance).toLowerCase();
            }
        }
        checksum.reset();
        return resultCRc32;
    }

    public static String sha256Encode(String originalStr) {
        return Hashing.sha256().hashBytes(originalStr.getBytes(Charsets.UTF_8)).toString();
    }

    /**
     * 将长整型转换成对应的16进制字符串
     * @param value  输入的长整型
     * @return  16进制字符串
     */
    public static String longToHexString(Long value) {
        return Long.toHexString(value);
    }



}
