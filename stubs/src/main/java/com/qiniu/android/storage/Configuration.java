// A stand-in for the Qiniu cloud-storage SDK (com.qiniu.android.storage.Configuration), which Maven
// Central does not serve here. Only the members this app calls.
package com.qiniu.android.storage;

public final class Configuration {
    public final boolean useHttps;

    private Configuration(Builder builder) {
        this.useHttps = builder.useHttps;
    }

    public static class Builder {
        private boolean useHttps;

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
