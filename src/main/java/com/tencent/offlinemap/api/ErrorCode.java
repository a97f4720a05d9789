package com.tencent.offlinemap.api;

/** Result of an offline-map operation. */
public enum ErrorCode {
	OK, ERROR_NET, ERROR_DEFAULT, ERROR_INPUT, ERROR_NO_STORAGE_SPACE
}
