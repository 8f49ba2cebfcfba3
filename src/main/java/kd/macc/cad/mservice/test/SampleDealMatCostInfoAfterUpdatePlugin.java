/*
 * Logs the given material cost ids and always reports success by returning true, whatever the list
 * holds, including when it is empty or null.
 */
package kd.macc.cad.mservice.test;

import java.util.List;
import java.util.logging.Logger;

import kd.sdk.macc.cad.extpoint.IDealMatCostInfoAfterUpdate;

public class SampleDealMatCostInfoAfterUpdatePlugin implements IDealMatCostInfoAfterUpdate {

    private static final Logger log = Logger.getLogger(SampleDealMatCostInfoAfterUpdatePlugin.class.getName());

    @Override
    public boolean dealMatCostInfoByIds(List<Long> matCostIds) {

        log.info("[SampleDealMatCostInfoAfterUpdatePlugin] dealMatCostInfoByIds, matCostIds=" + matCostIds);

        return true;
    }
}
