/*
 * Looks up a cost account's currency through its calc policy and returns that currency's amount
 * precision.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Currencies of cost accounts: a cost account keeps its amounts in the currency of its calc
 * policy (cal_bd_costaccount calpolicy.currency).
 */
public class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * The amount precision (decimal places) of the cost account's currency; null when the cost
     * account is empty or unknown, or its calc policy names no currency.
     */
    public static Integer getAmtprecision(Long costAccountId) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return null;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision",
                new QFilter("id", "=", costAccountId).toArray());
        // Checking the currency first means an account without one gives null rather than a
        // precision read from an empty currency.
        if (costAccount == null || CadEmptyUtils.isEmpty(costAccount.getLong("currency"))) {
            return null;
        }
        return costAccount.getInt("amtprecision");
    }
}
