package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SHA512摘要算法（软算法）
 */
public class SHA512Digest extends org.bouncycastle.crypto.digests.SHA512Digest implements Digest {
}
