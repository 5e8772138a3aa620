/*
 * Chosen through PromobiAgent.setEnvironmentMode, which passes it on to PromobiEnvironment.
 */
package com.selvara.promobiandroidagent;

/**
 * The ad server environments, each with its own host in PromobiEnvironment.
 */
public enum PromobiEnvironmentMode {
	DEVELOPMENT, INTEGRATION, PRODUCTION
}
