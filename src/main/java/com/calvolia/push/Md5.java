/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * rethrowing either checked exception as an IllegalStateException.
 */
package com.calvolia.push;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 生成推送Token所用的MD5工具类
 * 
 * 
 */
class Md5 {

    /**
     * 计算字符串的MD5值
     * 
     * @param pText
     *            UTF-8编码的原文
     * @return 32位小写十六进制的MD5值
     */
    public String getMD5ofStr(String pText) {
        try {
            byte[] _digest = MessageDigest.getInstance("MD5").digest(
                    pText.getBytes("UTF-8"));
            StringBuilder _hex = new StringBuilder();
            for (byte _b : _digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so %02x always gives two
                // digits; for example, byte -1 becomes 255 and prints ff.
                _hex.append(String.format("%02x", _b & 0xff));
            }
            return _hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
