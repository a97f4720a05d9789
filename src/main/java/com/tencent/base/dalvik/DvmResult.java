/*
 * Enumerates the integer result codes reported for a LinearAlloc operation, pairing each with a
 * readable message, and converts a raw code back into its constant.
 */
package com.tencent.base.dalvik;

public final class DvmResult {
    public enum LinearAllocResult {
        FAIL_NO_NATIVE_LIB(-999, "cannot load the native library"),
        SUCCESS(0, "success"),
        SUCCESS_NO_NEED(-1, "LinearAlloc size isn't less than yours"),
        FAIL_READING_SELF_MMAP(-2, "fail to read self mmap"),
        FAIL_FIND_HEAP_OR_LINEAR_ALLOC(-3, "cannot find heap or LinearAlloc"),
        FAIL_NO_LIBDVM(1, "cannot find libdvm.so"),
        FAIL_NO_GDVM(2, "cannot find gDvm"),
        FAIL_NO_LIBCUTILS(3, "cannot find libcutils.so"),
        FAIL_NO_ASHMEM_CREATE(4, "cannot find ASHMEM_CREATE func"),
        FAIL_INVALID_PARAM(5, "invalid param"),
        FAIL_NO_LINEARALLOC_IN_HEAP(6, "cannot find LinearAlloc in Heap"),
        FAIL_CANNOT_REMAP(7, "cannot remap the old buffer"),
        FAIL_CANNOT_ASHMEM_CREATE(8, "cannot create new ashmem region"),
        /**
         * Shares code 8 with FAIL_CANNOT_ASHMEM_CREATE, so fromError can never return this
         * constant.
         */
        FAIL_CANNOT_MMAP(8, "cannot create new mmap"),
        UNKNOWN(Integer.MIN_VALUE, "unknown result");
        
        /**
         * Package-visible fields, set only by the constructor and read through the getters.
         */
        int mError;
        String mMessage;

        private LinearAllocResult(int error, String message) {
            this.mError = error;
            this.mMessage = message;
        }

        public final int getError() {
            return this.mError;
        }

        public final String getMessage() {
            return this.mMessage;
        }

        /**
         * Scans the constants in declaration order and returns the first match, so fromError(8)
         * yields FAIL_CANNOT_ASHMEM_CREATE; any code not listed, such as 9, yields UNKNOWN.
         */
        public static LinearAllocResult fromError(int error) {
            for (LinearAllocResult result : values()) {
                if (result.getError() == error) {
                    return result;
                }
            }
            return UNKNOWN;
        }
    }
}
