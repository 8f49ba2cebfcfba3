/*
 * Declares standard cost calculation and update over sets of orgs and manufacturing orgs, plus
 * variants keyed by sale order log ids; doCalc returns a list of ids.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cad app's StdCostService, served by name through the app's service registry.
 */
public interface StdCostService {

    List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs);

    void doUpdate(Set<Long> orgs, Set<Long> manuOrgs);

    Map<String, String> doUpdateForManu(List<Long> saleOrderLogIds);

    void doCalcForManu(List<Long> saleOrderLogIds, String progressId);
}
