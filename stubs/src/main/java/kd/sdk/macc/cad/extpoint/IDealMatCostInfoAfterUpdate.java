package kd.sdk.macc.cad.extpoint;

import java.util.List;

/** Stand-in of the cad app's SDK extension point called after material cost info is updated. */
public interface IDealMatCostInfoAfterUpdate {

    boolean dealMatCostInfoByIds(List<Long> matCostIds);
}
