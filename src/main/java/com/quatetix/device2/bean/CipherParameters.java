package com.quatetix.device2.bean;

/**
 * 加解密参数标记接口。
 */
public interface CipherParameters {

}
