/*
 * Lifecycle contract for agent managers: start, stop, and owning agent.
 */
package com.selvara.promobiandroidagent.agentservices;

import com.selvara.promobiandroidagent.PromobiAgent;

public interface PromobiAgentManager {
    void start();

    void stop();

    PromobiAgent getAgent();
}
