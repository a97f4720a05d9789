// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** A push vendor's device token under the certificate id the IM console gave that vendor. */
public class TIMOfflinePushToken {
    final long certificateId;
    final String token;

    public TIMOfflinePushToken(long certificateId, String token) {
        this.certificateId = certificateId;
        this.token = token;
    }
}
