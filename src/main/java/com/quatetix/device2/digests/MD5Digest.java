package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * MD5摘要算法（软算法）
 */
public class MD5Digest extends org.bouncycastle.crypto.digests.MD5Digest implements Digest {
}
