package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SHA256摘要算法（软算法）
 */
public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest implements Digest {
}
