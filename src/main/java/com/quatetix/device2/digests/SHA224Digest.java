package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SHA224摘要算法（软算法）
 */
public class SHA224Digest extends org.bouncycastle.crypto.digests.SHA224Digest implements Digest {
}
