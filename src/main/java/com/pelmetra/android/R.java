package com.pelmetra.android;

public final class R {
    private R() {}
}
