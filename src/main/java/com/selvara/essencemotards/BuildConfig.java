package com.selvara.essencemotards;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
