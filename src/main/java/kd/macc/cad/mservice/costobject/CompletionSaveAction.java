/*
 * Persists what earlier collection steps gathered in the shared CostObjectContext. Product groups
 * are saved first through the "save" operation on cad_productintogroup; if that fails, every cost
 * object tied to a failed group is dropped from the context list, an error is logged for it, and
 * addNum is lowered. Then one transaction saves the remaining new cost objects in batches, saves
 * the updated cost objects and groups, updates cost centers, and batch-updates fprobillid by SQL.
 * The counts from those steps fill the summary written to the collect report, with a shorter
 * two-count message for the "eca" app.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 成本对象归集保存
 *
 */
public class CompletionSaveAction extends BaseImportDataAction {
    private final static Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("成本核算对象归集保存。", "CompletionSaveAction_18", "macc-cad-mservice", new Object[0]));
        getCostObjectContext().getCostObjectArgs().getProgressId();

        List<DynamicObject> costObjectBills = getCostObjectContext().getCostObjectBills();
        List<DynamicObject> productGroups = getCostObjectContext().getProductGroups();

        List<DynamicObject> updateCostObjectBills = getCostObjectContext().getUpdateCostObjectBills();
        List<DynamicObject> updateGroupObjBills = getCostObjectContext().getUpdateGroupObjBills();

        if (!CadEmptyUtils.isEmpty(productGroups)) {
            // Rebuilds the list in place with one group per id, in hash order, so the sort after
            // it gives the save a fixed ascending-id order.
            this.productGroupDistinct(productGroups);
            productGroups.sort(Comparator.comparingLong(o -> o.getLong("id")));
            OperateOption option = OperateOption.create();
            // Passes the current app number to the save operation as the variable currbizappid.
            option.setVariableValue("currbizappid", getCostObjectContext().getCostObjectArgs().getAppNum());
            OperationResult result = OperationServiceHelper.executeOperate("save", "cad_productintogroup", productGroups.toArray(new DynamicObject[0]), option);
            if (!result.isSuccess()) {
                // Each successful id, as a string, is removed from the id-to-bill-number map, so
                // the keys left are taken as the failed group ids. Example: groups 1, 2 and 3
                // submitted, 1 and 3 succeed, so pks becomes {2}.
                List<Object> successPkIds = result.getSuccessPkIds();
                Map<Object, String> idBillNoMap = result.getBillNos();
                for (Object successPkId : successPkIds){
                    idBillNoMap.remove(successPkId.toString());
                }
                Set<Object> idSet = idBillNoMap.keySet();
                Set<Long> pks = Sets.newHashSetWithExpectedSize(idSet.size());
                for (Object id : idSet){
                    Long pk = Long.parseLong(id.toString());
                    pks.add(pk);
                }

                // Cost objects pointing at a failed group are removed from the shared list here,
                // so the batched save below never sees them.
                Set<DynamicObject> needDelCostObject = costObjectBills.stream().filter(costObject -> pks.contains(costObject.getLong("productgroup"))).collect(Collectors.toSet());
                costObjectBills.removeAll(needDelCostObject);

                //处理失败的信息
                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
                // Maps each source entry id, taken from the source side of every config's
                // source-to-target map, to its bill type; it labels the errors logged below.
                Map<Long, String> probillAndSrcMap = new HashMap<>(16);
                for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> dynamicObjectMapEntry : configSrcAndTargetBillsMap.entrySet()) {
                    Map<DynamicObject, DynamicObject> value = dynamicObjectMapEntry.getValue();
                    Set<DynamicObject> srcObjects = value.keySet();
                    srcObjects.forEach(src->{
                        probillAndSrcMap.put(src.getLong("entryId"),src.getString("billtype"));
                    });
                }

                for (DynamicObject costObject : needDelCostObject) {
                    String srcBillNumber = costObject.getString("srcbillnumber");
                    int srcBillRow = costObject.getInt("srcbillrow");
                    long probill = costObject.getLong("probill");
                    // A probill with no entry gives an empty bill type. The error key reads
                    // srcbillnumber@row@billtype, and each dropped object gets the same full
                    // validation text of the group save.
                    String billtype = probillAndSrcMap.get(probill)==null?"":probillAndSrcMap.get(probill);
                    getCostObjectContext().logErrorMsg(srcBillNumber.concat("@").concat(String.valueOf(srcBillRow)).concat("@").concat(billtype), generateValidateErrMessage(result));
                }

                // Keeps the context's add counter in step with the objects just dropped.
                getCostObjectContext().setAddNum(getCostObjectContext().getAddNum() - needDelCostObject.size());
            }
        }

        List<String> billNos = costObjectBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(
				Collectors.toList());
        logger.info("成本核算对象按规则引入-引入的归集单编号：{}",billNos);


        int addObjNum = 0;
        int updateObjNum = 0;
        int proGroupNum = 0;
        String desc = ResManager.loadKDString("保存成功成本核算对象“%1$s”个；保存/更新成功产品组“%2$s”个；更新成功“%3$s”个成本核算对象。","CompletionSaveAction_24", "macc-cad-mservice", new Object[0]);
        String descEca = ResManager.loadKDString("保存成功成本核算对象%1$s个，更新成功%2$s个成本核算对象。","CompletionSaveAction_25", "macc-cad-mservice", new Object[0]);
        // Every write in the try block runs under this handle. Any exception marks rollback, is
        // logged and rethrown, and the handle is closed in finally either way.
        TXHandle txHandle = TX.required();
        try {
            // 保存成本对象
            int batchSize = 300;
            int saveSize = costObjectBills.size();
            // Up to 900 objects go to save in one call.
            if (saveSize <= batchSize * 3) { // 数据量<=900的时候 整批保存
                this.save(getCostObjectContext().getCostObjectArgs().getCostAccount(),costObjectBills);
            } else {
                // Batches of 300 use subList views of the shared list. For 950 objects there are 4
                // batches: 0-300, 300-600, 600-900 and 900-950. For exactly 1200 the fifth batch
                // is subList(1200, 1200), an empty list.
                int batchCount = saveSize / batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize, endCount = (i + 1) * batchSize;
                    if (i == batchCount - 1) { // 最后一批时，为保存集合大小
                        endCount = saveSize;
                    }
                    List<DynamicObject> batchBillList = costObjectBills.subList(startCount, endCount);
                    this.save(getCostObjectContext().getCostObjectArgs().getCostAccount(),batchBillList);
                }
            }
            // Counts every object passed to save, not ids returned by it.
            addObjNum = saveSize;



            // 更新的对象也要统计数量
            if (!CadEmptyUtils.isEmpty(updateCostObjectBills)) {
                // The update count starts from the number of ids SaveServiceHelper returns for the
                // updated cost objects.
                Object[] upObjIds = SaveServiceHelper.save(updateCostObjectBills.toArray(new DynamicObject[] {}));

                updateObjNum = upObjIds.length;
            }

            if (!CadEmptyUtils.isEmpty(updateGroupObjBills)) {

                Object[] upObjIds = SaveServiceHelper.save(updateGroupObjBills.toArray(new DynamicObject[] {}));

                // 更新的对象也要统计数量
                updateObjNum += upObjIds.length;
            }


            // 更新成本中心
            if (!CadEmptyUtils.isEmpty(getCostObjectContext().getUpdateCenterObjs())) {
                // Adds the size of the center set, so a string held twice is counted once.
                CostObjectHelper.updateCostObject(getCostObjectContext().getUpdateCenterObjs());

                // 更新的对象也要统计数量
                updateObjNum += getCostObjectContext().getUpdateCenterObjs().size();
            }

            if (!CadEmptyUtils.isEmpty(getCostObjectContext().getUpdateCostObjectParamsList())) {
                // The table name comes from the cad_costobject metadata alias and the statement
                // runs on route "cal". Each Object[] must hold the new fprobillid, then fid,
                // matching the two placeholders.
                MainEntityType mt = EntityMetadataCache.getDataEntityType("cad_costobject");
                String updateSql = "update %s set fprobillid=? where fid = ?";
                String sql = String.format(updateSql, mt.getAlias());
                DB.executeBatch(new DBRoute("cal"), sql, getCostObjectContext().getUpdateCostObjectParamsList());
                // 更新的对象也要统计数量
                updateObjNum += getCostObjectContext().getUpdateCostObjectParamsList().size();
            }
        } catch (Exception e) {
            txHandle.markRollback();

            logger.error("内部系统错误", e);
            throw e;
        } finally {
            txHandle.close();
        }

        // Other apps get the three-placeholder message, filled with addObjNum, proGroupNum and
        // updateObjNum in that order.
        if ("eca".equals(getCostObjectContext().getCostObjectArgs().getAppNum())){
            getCostObjectContext().getCollectReport().logCheckDesc(String.format(descEca,addObjNum, updateObjNum));
        }else {
            getCostObjectContext().getCollectReport().logCheckDesc(
                    String.format(desc, addObjNum, proGroupNum, updateObjNum));
        }

    }

    /**
     * Keyed by id, a later group replaces an earlier one with the same id. The list is cleared and
     * refilled rather than replaced, so the context that owns it sees the result.
     */
    private void productGroupDistinct(List<DynamicObject> groups) {
        Map<Long, DynamicObject> groupMap = new HashMap<>(10);
        for (DynamicObject dyn : groups) {
            groupMap.put(dyn.getLong("id"), dyn);
        }
        groups.clear();
        groups.addAll(groupMap.values());
    }

    /**
     * Joins every message of every validation error with CRLF and cuts the final CRLF. Messages
     * "A" and "B" give "A\r\nB"; with no messages the result is an empty string.
     */
    private static String generateValidateErrMessage(OperationResult res) {
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult validateRes : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");
            }
        }
        if(tip.length() > 0) {
            return tip.substring(0, tip.length() - 2);
        }else {
            return tip.toString();
        }
    }
}
