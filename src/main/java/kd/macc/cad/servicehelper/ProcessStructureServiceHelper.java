/*
 * Wraps the cross-app call to the process structure service and decodes one field of its answer.
 * importCompletion dispatches by app and service name, and dealPcCollectErrorMsg turns the JSON it
 * may return into source-row keys that the collections log errors under. Only static methods are
 * offered.
 */
package kd.macc.cad.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The process structure collection (macc.cad ProcessStructureService.importManftech) as the other
 * collections use it: before collecting into the order method, they collect the process
 * structures of the manufacturing order entries they read, and report the process plan rows that
 * found no cost center.
 */
public class ProcessStructureServiceHelper {

    private ProcessStructureServiceHelper() {
    }

    /**
     * Collects the process structures of the order entries for the org, cost account and cost
     * centers, through the app's registry. Returns the service's message map: empty when process
     * cost is not calculated for the cost account, type "mutex" while another collection of the
     * org runs, and "btCostcenterNullBillMap" when process plan rows found no cost center.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> importCompletion(List<Long> mftOrderEntryIds, Long org, Long costAccount,
                                                       List<Long> costCenters, String appNum, String progressId) {
        // The empty HashMap goes first, ahead of the ids and names, and a null cost center list is
        // replaced by an empty one so the service never receives null there.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "ProcessStructureService",
                "importManftech", new HashMap<String, Object>(0), mftOrderEntryIds, org, costAccount,
                costCenters == null ? new ArrayList<Long>(0) : costCenters, appNum, progressId);
    }

    /**
     * The rows to report from the "btCostcenterNullBillMap" answer (JSON of source entity to bill
     * numbers without a cost center), each keyed as the collections key a source row,
     * "billno@0@billtype"; empty when the answer names none.
     */
    public static List<String> dealPcCollectErrorMsg(String btCostcenterNullBillMap) {
        List<String> billNos = new ArrayList<>(16);
        // Null or empty input returns the empty list without parsing.
        if (CadEmptyUtils.isEmpty(btCostcenterNullBillMap)) {
            return billNos;
        }
        // Example: {"pom_mftorder":["MO-1","MO-2"]} yields "MO-1@0@pom_mftorder" and
        // "MO-2@0@pom_mftorder"; the 0 sits where other collections put the entry sequence.
        Map<String, List<String>> billTypeBillNos = JSON.parseObject(btCostcenterNullBillMap,
                new TypeReference<Map<String, List<String>>>() {
                });
        // A parse that yields null also returns the empty list.
        if (billTypeBillNos == null) {
            return billNos;
        }
        for (Map.Entry<String, List<String>> entry : billTypeBillNos.entrySet()) {
            // A source entity mapped to null is skipped rather than stopping the loop.
            if (entry.getValue() == null) {
                continue;
            }
            for (String billNo : entry.getValue()) {
                billNos.add(billNo + "@0@" + entry.getKey());
            }
        }
        return billNos;
    }
}
