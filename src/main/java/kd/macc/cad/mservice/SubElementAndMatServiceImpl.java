/*
 * Resolves a pair of Long ids for each material entry, keyed by material, version, aux property,
 * manufacturing org and book date. Both getAcaSubElementByOrg overloads work in two passes. The
 * first collects the distinct material ids and the earliest and latest book dates, then calls
 * ElementHelper.getAcaSubElementByOrg once for that whole range. The second resolves each entry
 * against that shared result with ElementHelper.matToSubEleAndEle and stores it under a string
 * key. The deprecated overload returns the pair as "value0@value1" text, can drop the date from
 * the key, and fails instead of storing a null pair. The remaining methods delegate directly to
 * SubElementAndMatHelper.
 */
package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.SubElementAndMatHelper;
import kd.macc.cad.mservice.api.SubElementAndMatService;

public class SubElementAndMatServiceImpl implements SubElementAndMatService {
    private static final Log logger = LogFactory.getLog(SubElementAndMatServiceImpl.class);

    @Override
    public Map<String, Pair<Long, Long>> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long,Long,Long,Long>, Date>> materialToDateThreeTuple) {
        // Sized to the input; a null set gives capacity 0.
        Map<String, Pair<Long, Long>> matIdToPairMap = new HashMap<>(materialToDateThreeTuple == null ? 0 : materialToDateThreeTuple.size());
        // A null org or a null set is logged and yields an empty map. An empty set is not
        // short-circuited: the helper is still called with no material ids and null dates.
        if (orgId == null || materialToDateThreeTuple == null) {
            logger.error("getAcaSubElementByOrg \u4f20\u5165\u53c2\u6570\u4e3a\u7a7a,\u8bf7\u68c0\u67e5" + (orgId == null ? "orgId is null" : "matIdToBookDatePairSet is null"));
            return matIdToPairMap;
        }
        // 从 materialToDateThreeTuple 里提取matId Set 和 最大最小日期
        HashSet<Long> matIdSet = new HashSet<>(materialToDateThreeTuple.size());
        Date startDate = null;
        Date endDate = null;
        // Entries without a material id or book date are skipped here and again in the second
        // pass, so they never appear in the result.
        for(Tuple<FourTuple<Long,Long,Long,Long>, Date> tuple : materialToDateThreeTuple){
            Long materialId = tuple.item1.item1;
            Date bookDate = tuple.item2;
            if (materialId == null || bookDate == null) {
                continue;
            }
            matIdSet.add(materialId);
            // Tracks the earliest and latest book date. For example, book dates on days 3, 1 and 5
            // give startDate day 1 and endDate day 5, so one query covers every entry.
            if (startDate == null) {
                startDate = bookDate;
            } else {
                startDate = startDate.compareTo(bookDate) > 0 ? bookDate : startDate;
            }
            if (endDate == null) {
                endDate = bookDate;
            } else {
                endDate = endDate.compareTo(bookDate) > 0 ? endDate : bookDate;
            }
        }
        SubElementAndMatReturnDataParam acaSubElementByOrg = ElementHelper.getAcaSubElementByOrg(orgId, null, matIdSet, startDate, endDate);
        for(Tuple<FourTuple<Long,Long,Long,Long>, Date> tuple : materialToDateThreeTuple){
            Long materialId = tuple.item1.item1;
            Long matVersionId = tuple.item1.item2;
            Long auxptyId = tuple.item1.item3;
            Long manuorgId = tuple.item1.item4;
            Date bookDate = tuple.item2;
            if (materialId == null || bookDate == null) {
                continue;
            }
            // In this overload a null pair is stored as a null map value rather than rejected.
            Pair<Long, Long> matIdToBookDatePair = ElementHelper.matToSubEleAndEle(materialId, matVersionId, auxptyId, manuorgId, bookDate, acaSubElementByOrg);
            // Entries that produce the same key overwrite each other, so the value from whichever
            // entry is iterated last is kept.
            String strKey = ElementHelper.getStrKey(String.valueOf(materialId),matVersionId,auxptyId,manuorgId,bookDate);
            matIdToPairMap.put(strKey, matIdToBookDatePair);
        }
        return matIdToPairMap;
    }
    @Override
    @Deprecated
    public Map<String, String> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long,Long,Long,Long>, Date>> materialToDateThreeTuple, String keyFormat) {
        // Same validation and two-pass lookup as the overload above; only the key format, the
        // null-pair handling and the value type differ.
        Map<String, String> matIdToPairMap = new HashMap<>(materialToDateThreeTuple == null ? 0 : materialToDateThreeTuple.size());
        if (orgId == null || materialToDateThreeTuple == null) {
            logger.error("getAcaSubElementByOrg \u4f20\u5165\u53c2\u6570\u4e3a\u7a7a,\u8bf7\u68c0\u67e5" + (orgId == null ? "orgId is null" : "matIdToBookDatePairSet is null"));
            return matIdToPairMap;
        }
        // 从 materialToDateThreeTuple 里提取matId Set 和 最大最小日期
        HashSet<Long> matIdSet = new HashSet<>(materialToDateThreeTuple.size());
        Date startDate = null;
        Date endDate = null;
        for(Tuple<FourTuple<Long,Long,Long,Long>, Date> tuple : materialToDateThreeTuple){
            Long materialId = tuple.item1.item1;
            Date bookDate = tuple.item2;
            if (materialId == null || bookDate == null) {
                continue;
            }
            matIdSet.add(materialId);
            if (startDate == null) {
                startDate = bookDate;
            } else {
                startDate = startDate.compareTo(bookDate) > 0 ? bookDate : startDate;
            }
            if (endDate == null) {
                endDate = bookDate;
            } else {
                endDate = endDate.compareTo(bookDate) > 0 ? endDate : bookDate;
            }
        }
        SubElementAndMatReturnDataParam acaSubElementByOrg = ElementHelper.getAcaSubElementByOrg(orgId, null, matIdSet, startDate, endDate);
        for(Tuple<FourTuple<Long,Long,Long,Long>, Date> tuple : materialToDateThreeTuple){
            Long materialId = tuple.item1.item1;
            Long matVersionId = tuple.item1.item2;
            Long auxptyId = tuple.item1.item3;
            Long manuorgId = tuple.item1.item4;
            Date bookDate = tuple.item2;
            if (materialId == null || bookDate == null) {
                continue;
            }
            Pair<Long, Long> matIdToBookDatePair = ElementHelper.matToSubEleAndEle(materialId, matVersionId, auxptyId, manuorgId, bookDate, acaSubElementByOrg);
            String strKey;
            // A null or empty keyFormat uses the same key as the other overload.
            if(StringUtils.isEmpty(keyFormat)) {
                strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId, bookDate);
            } else {
                switch (keyFormat) {
                    // Format "0" builds the key without the book date and prefixes it with the org
                    // id and "@". For org 100 the key becomes "100@" followed by the date-less
                    // key. Entries that differ only by date then share one key, and the last one
                    // iterated wins.
                    case "0":
                        strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId, null);
                        strKey = orgId + "@" + strKey;
                        break;
                    // Any other keyFormat value falls back to the dated key.
                    default:
                        strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId, bookDate);
                }
            }
            // A missing pair aborts the whole call with a localized KDBizException, and the map
            // built so far is discarded.
            if (matIdToBookDatePair == null) {
                throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u6210\u672c\u8981\u7d20\u6210\u672c\u5b50\u8981\u7d20\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u3002", "SubElementAndMatServiceImpl_0", "macc-cad-mservice", new Object[0]));
            }
            // The pair is flattened into text; for example values 11 and 22 give "11@22".
            matIdToPairMap.put(strKey, matIdToBookDatePair.getValue0() + "@" + matIdToBookDatePair.getValue1());
        }
        return matIdToPairMap;
    }

    @Override
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate) {
        // Pure delegation; the result depends entirely on SubElementAndMatHelper.
        return SubElementAndMatHelper.getSubElementByOrg(orgId, materialKeys, effectDate);
    }

    public void clearSubElementConfigCache(Long orgId){
        // Delegates clearing of the per-org sub-element config cache to the helper; the lookups
        // above do not call it.
        SubElementAndMatHelper.clearSubElementConfigCache(orgId);
    }

    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate, boolean isGetDefSubElement) {
       // Same lookup as the three-argument version, with isGetDefSubElement passed through
       // unchanged to the helper.
       return SubElementAndMatHelper.getSubElementByOrg(orgId,materialKeys,effectDate,isGetDefSubElement);
    }


}
