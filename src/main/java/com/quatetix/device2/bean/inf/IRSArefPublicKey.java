package com.quatetix.device2.bean.inf;

/**
 * RSA公钥接口
 */
public interface IRSArefPublicKey {
}
