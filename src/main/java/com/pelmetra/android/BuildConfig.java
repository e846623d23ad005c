package com.pelmetra.android;

/** Build settings of the testing kit. */
public final class BuildConfig {
    private BuildConfig() {}

    /** How the kit reaches its AI provider; in "server" mode Settings also shows today's API usage. */
    public static final String AI_PROVIDER_MODE = "server";
}
