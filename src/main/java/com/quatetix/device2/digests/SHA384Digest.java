package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * SHA384摘要算法（软算法）
 */
public class SHA384Digest extends org.bouncycastle.crypto.digests.SHA384Digest implements Digest {
}
