// Stands in for the Kingdee Cosmic platform: the supply-chain amount algorithm service (present whenever the stand-in is loaded).
package kd.sdk.mpscmm.msbd.algorithm.service;

public class AlgorithmService {

    private static final AlgorithmService INSTANCE = new AlgorithmService();

    public static AlgorithmService get() {
        return INSTANCE;
    }
}
