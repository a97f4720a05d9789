// Stand-in for the HttpDNS SDK's resolver (com.tencent.msdk.dns, names as the app calls them), which can't be
// had. The app only creates it during setup; with no HttpDNS server, hosts resolve through the system resolver.
package com.tencent.msdk.dns;

public final class a_2 {
    public a_2() {
    }
}
