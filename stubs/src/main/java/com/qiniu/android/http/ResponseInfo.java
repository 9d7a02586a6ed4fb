// A stand-in for the Qiniu cloud-storage SDK (com.qiniu.android.http.ResponseInfo), which Maven Central
// does not serve here. Only the members this app reads.
package com.qiniu.android.http;

public final class ResponseInfo {
    public final String error;
    private final boolean ok;

    public ResponseInfo(boolean ok, String error) {
        this.ok = ok;
        this.error = error;
    }

    public boolean isOK() {
        return ok;
    }
}
