package com.tencent.wns.args;

import android.os.Bundle;

/** Client-side receivers of the results that the remote service delivers for a PendingCall. */
public final class Callbacks {

    public interface ResultCallback2 {
        /** Returns true when no further result is expected. */
        boolean onResult(Bundle result);

        void onError(int code);
    }

    /** One result, read into the given result object. */
    public static abstract class ResultCallback implements ResultCallback2 {
        private final BundleArgs.WnsResult result;

        public ResultCallback(BundleArgs.WnsResult result) {
            this.result = result;
        }

        public abstract void onResult(BundleArgs.WnsResult result);

        @Override
        public final boolean onResult(Bundle bundle) {
            if (bundle != null) result.mergeBundle(bundle);
            onResult(result);
            return true;
        }

        @Override
        public final void onError(int code) {
            result.setWnsCode(code);
            onResult(result);
        }
    }

    /** Transfer results; a result with hasNext set keeps the call open for the next part. */
    public static abstract class DataCallback implements ResultCallback2 {
        public abstract void onResult(BundleArgs.TransferResult result);

        @Override
        public final boolean onResult(Bundle bundle) {
            BundleArgs.TransferResult result = bundle == null ? new BundleArgs.TransferResult() : new BundleArgs.TransferResult(bundle);
            onResult(result);
            return !result.isHasNext();
        }

        @Override
        public final void onError(int code) {
            BundleArgs.TransferResult result = new BundleArgs.TransferResult();
            result.setWnsCode(code);
            onResult(result);
        }
    }
}
