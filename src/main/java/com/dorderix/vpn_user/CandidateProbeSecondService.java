/*
 * Runs the same probe service under a second name, so isServiceProcess expects a process ending in
 * ":candidate_probe_second".
 */
package com.dorderix.vpn_user;

public final class CandidateProbeSecondService extends CandidateProbeService {

    public final String secondServiceName = "candidate_probe_second";

    @Override
    public final String getName() {
        return secondServiceName;
    }
}
