/*
 * Declares sub-element lookups for an org. One maps material tuples with dates to a pair of ids;
 * the other maps material keys at an effective date to an id array.
 */
package kd.macc.cad.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;

/**
 * The cad app's SubElementAndMatService, served by name through the app's service registry.
 */
public interface SubElementAndMatService {

    Map<String, Pair<Long, Long>> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long,Long,Long,Long>, Date>> materialToDateThreeTuple);

    Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate);

    /**
     * Deprecated overload that returns strings shaped by keyFormat instead of id pairs.
     */
    @Deprecated
    Map<String, String> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long,Long,Long,Long>, Date>> materialToDateThreeTuple, String keyFormat);
}
