package com.google.android.gms.cast.framework;

/** Stand-in for the cast framework's SessionProvider: the type of extra session providers (none are offered). */
public abstract class SessionProvider {}
