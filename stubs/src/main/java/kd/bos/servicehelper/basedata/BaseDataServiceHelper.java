package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's base-data service: exchange rates from {@code bd_exrate} objects
 * (exratetable, srccurrency, tgtcurrency, rate, indirect, effectdate), the latest effective on the
 * date. One currency to itself is rate 1.
 */
public class BaseDataServiceHelper {

    /** {"exchangeRate": rate, "quoteType": indirect quotation}; empty when no rate is found. */
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long rateTableId, Date date) {
        Map<String, Object> rate = new HashMap<>();
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            rate.put("exchangeRate", BigDecimal.ONE);
            rate.put("quoteType", Boolean.FALSE);
            return rate;
        }
        QFilter filter = new QFilter("srccurrency", "=", sourceCurrencyId).and("tgtcurrency", "=", targetCurrencyId)
                .and("exratetable", "=", rateTableId).and("effectdate", "<=", date);
        for (DynamicObject found : QueryServiceHelper.query("bd_exrate", "rate,indirect", new QFilter[]{filter}, "effectdate desc", 1)) {
            rate.put("exchangeRate", found.getBigDecimal("rate"));
            rate.put("quoteType", found.getBoolean("indirect"));
        }
        return rate;
    }
}
