package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SM3摘要算法（软算法）
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest implements Digest {
}
