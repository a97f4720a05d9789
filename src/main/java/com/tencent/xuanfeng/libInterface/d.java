package com.tencent.xuanfeng.libInterface;

/**
 * Engine start options; the app starts its engine without any (null).
 */
public class d {
}
