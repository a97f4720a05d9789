package com.daltavia.ad;

public enum AdType {
    BANNER,
    SPLASH
}
