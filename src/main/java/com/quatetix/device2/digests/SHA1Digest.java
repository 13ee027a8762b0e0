package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SHA1摘要算法（软算法）
 */
public class SHA1Digest extends org.bouncycastle.crypto.digests.SHA1Digest implements Digest {
}
