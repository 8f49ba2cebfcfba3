/*
 * Runs the shared steps of a material-consumption collection: execute calls the subclass's
 * doExecute only while the shared context says to continue, and the protected helpers are reused
 * by the concrete steps. The context must be set through setContext before execute, since every
 * helper reads its arguments, progress id and report from it. Cost objects are found in two
 * stages: getProBillEntryIdCostObjectMap builds a map from production or outsourcing order entry
 * id to cost object, and getCostObjectBySrcBillInfo consults that map for the six stock-movement
 * source entities and otherwise falls back to a key lookup in the global cost object map. The
 * other helpers query source bills and cost records, build string keys and call the sub-element
 * service.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

//处理某个归集子请求的抽象策略类（模板方法方式定义）,所有具体的处理归集子请求的业务处理都集中到这里
public abstract class AbstractMatAllocAction implements IMatAllocAction {

    /**
     * Default total step count; subclasses pass it as the total argument of refreshProgress, e.g.
     * the condition step reports step 1 of 8.
     */
    protected Integer totalNum = 8;

    /**
     * execute reads this without a null check, so setContext must be called before execute.
     */
    private MatAllocContext matAllocContext; // 当前Action持有的上下文

    protected abstract void doExecute(); // 模版方法，处理各自归集的方法都重写它

    @Override
    public void execute() {
        // Once the context reports it should not continue, every step sharing that context skips
        // its work.
        if (matAllocContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }

    public MatAllocContext getMatAllocContext() {
        return this.matAllocContext;
    }

    /**
     * Updates the progress record named by the context's progress id: with isAddNum true
     * nowComplete is added to the stored count (stored 3, nowComplete 2 gives 5), otherwise it
     * replaces it; isAddNum must not be null because it is unboxed.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        MatAllocContext matAllocContext = this.getMatAllocContext();
        String progressId = matAllocContext.getMatAllocArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // With no progress record for this id nothing is updated.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // An empty total leaves the stored total as it was, so a caller can update only the
        // completed count.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractMatAllocAction_0", "macc-cad-mservice"));
        // Duration is reset on every update.
        paramDto.setDurationTimes(0);
        // -1 means finished: after the earlier assignment the count is overwritten with the total,
        // so a total of 8 shows 8 of 8.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    /**
     * 方法描述： 根据源单和成本对象生成规则获取对应的成本对象 <br>
     */
    protected DynamicObject getCostObjectBySrcBillInfo(DynamicObject srcBillData, TreeMap<String, String> collConfigRuleMappingMap, String sourceBillEntity,
                                                       Map<Long, DynamicObject> proBillEntryIdCostObjectMap, Map<String, DynamicObject> existCostObjectMap, Map<Long, Boolean> materialMap,Boolean isBizTypeRO) {
        // For the six stock-movement and order entities, when the rule's material mapping names a
        // field containing manuentryid and the entry map is given, the result comes only from the
        // entry map; there is no fallback to the key lookup when the entry id is missing, so the
        // result is then null.
        DynamicObject costObject = null;
        if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity) ||
                "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
            // 出入库和生产订单在成本对象为成本中心+物料时，因为子肯定能找到对应生产订单分录的成本对象，所以不需要再拼接然后取全局成本对象map取了
            String coField = collConfigRuleMappingMap.get("material");
            if (coField != null && coField.contains("manuentryid") && proBillEntryIdCostObjectMap != null) {
                // The mapped field holds the order entry id, the same key
                // getProBillEntryIdCostObjectMap uses.
                long manuentryid = srcBillData.getLong(coField);
                costObject = proBillEntryIdCostObjectMap.get(manuentryid);
            } else {
                // Key path: the helper builds a key from the bill and rule mapping, and a null
                // existCostObjectMap or an unmatched key yields null.
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBillData, collConfigRuleMappingMap, materialMap,isBizTypeRO);
                costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
            }
        } else {
            String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBillData, collConfigRuleMappingMap, materialMap,isBizTypeRO);
            costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
        }
        return costObject;
    }

    /**
     * Returns an empty map for empty input; otherwise collects order entry ids and their cost
     * centers, queries the order bills, builds a cost-center@material@version@auxpty key per entry
     * and keeps only the entries whose key is found in the material cost object map.
     */
    protected Map<Long, DynamicObject> getProBillEntryIdCostObjectMap(Long acctOrg, Long costaccountId, List<Long> costCenters, Map<DynamicObject,
            DynamicObject> srcAndTargetBillsMap, Map<String, String> collConfigRuleMappingMap, String sourceBillEntity, String appNum) {
        Map<Long, DynamicObject> proBillEntryIdCostObjectMap = Maps.newHashMap();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return proBillEntryIdCostObjectMap;
        }
        Set<Long> proBillEntryIds = new HashSet<>(16);
        // 保存分录id和成本中心的关系
        Map<Long, String> entryIdCostCenterIdMap = new HashMap<>(16);
        // calmethod keeps the value of the last source bill iterated, and that single value is
        // used for the auxiliary-property key of every order entry below.
        String  calmethod = "";
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject target = srcAndTargetBill.getValue();
            if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity) ||
                    "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                // 出入库和生产订单在成本对象为成本中心+物料时，因为子肯定能找到对应生产订单分录的成本对象，所以不需要再拼接然后取全局成本对象map取了
                String coField = collConfigRuleMappingMap.get("material");
                if (coField!= null && coField.contains("manuentryid")) {
                    proBillEntryIds.add(srcBill.getLong(coField));
                    String costCenterId = target.getString("costcenter.id");
                    if (!CadEmptyUtils.isEmpty(costCenterId)) {
                        // Entries without a cost center are still queried but are skipped when
                        // keys are built, so they never get a cost object.
                        entryIdCostCenterIdMap.put(srcBill.getLong(coField), costCenterId);
                    }
                }
            }
            calmethod = srcBill.getString("calmethod");
        }
        // 生产来源和出入库来源一起处理
        if (!CadEmptyUtils.isEmpty(proBillEntryIds)) {
            // 生产订单在成本对象为成本中心+物料的时，不走全局的成本对象map
            Map<String, DynamicObject> existCostObjectMaterialMap = CostObjectHelper.getExistCostObjectMapForMaterial(acctOrg, costaccountId, costCenters, appNum);
            QFilter filter = new QFilter("treeentryentity.id", "in", proBillEntryIds);
            String selectFields = "id,treeentryentity.id entryid,treeentryentity.material.masterid as material,treeentryentity.bomid.version as bomversion," +
                    "treeentryentity.auxproperty as auxpty,treeentryentity.material.masterid.isenablematerialversion as isenablematerialversion," +
                    "treeentryentity.material.masterid.isuseauxpty as isuseauxpty";
            DynamicObjectCollection manuBills;
            if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity)) {
                // Production sources read pom_mftorder; prop_mftorder is queried only when
                // pom_mftorder returns no rows at all.
                manuBills = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
                if (CadEmptyUtils.isEmpty(manuBills)) {
                    manuBills = QueryServiceHelper.query("prop_mftorder", selectFields, filter.toArray());
                }
            } else {
                // Outsourcing sources read om_mftorder.
                manuBills = QueryServiceHelper.query("om_mftorder", selectFields, filter.toArray());
            }
            // 收集启用辅助属性的物料，获取其在核算中是否使用辅助属性
            Set<Long> materialIds = new HashSet<>(10);
            for (DynamicObject manuBill : manuBills) {
                // Only materials that use auxiliary properties are sent to getAssistMap, which
                // decides whether accounting uses their auxiliary property.
                if (manuBill.getBoolean("isuseauxpty") ) {
                    materialIds.add(manuBill.getLong("material"));
                }
            }
            Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costaccountId);

            for (DynamicObject manuBill : manuBills){
                long entryId = manuBill.getLong("entryid");
                // 成本中心+物料的组合，和生产订单分录的组合
                String costCenterId = entryIdCostCenterIdMap.get(entryId);
                if (CadEmptyUtils.isEmpty(costCenterId)){
                    continue;
                }
                // 拼接的顺序： 成本中心+物料+启用版本+辅助属性
                String key = costCenterId.concat("@").concat(manuBill.getString("material"));
                if (manuBill.getBoolean("isenablematerialversion")) {
                    key = key.concat("@").concat(manuBill.getString("bomversion"));
                }else{
                    key = key.concat("@").concat("0");
                }
                if (manuBill.getBoolean("isuseauxpty")){
                    Long material = manuBill.getLong("material");
                    Long auxpty = manuBill.getLong("auxpty");
                    Long effectCostAuxpty = getEffectCostAuxpty(material, auxpty, materialMap, calmethod);
                    key = key.concat("@").concat(String.valueOf(effectCostAuxpty));
                }else{
                    key = key.concat("@").concat("0");
                }
                // An unmatched key leaves that entry out of the result, which makes
                // getCostObjectBySrcBillInfo return null for it.
                DynamicObject costObject = existCostObjectMaterialMap.get(key);
                if (costObject != null) {
                    proBillEntryIdCostObjectMap.put(manuBill.getLong("entryid"), costObject);
                }
            }
        }
        return proBillEntryIdCostObjectMap;
    }

    /**
     * An empty auxiliary property id maps to 0 so the key still has four parts; otherwise the
     * cached bd_flexauxprop object and material are passed to the helper, which decides the
     * effective value using the calculation method.
     */
    private Long getEffectCostAuxpty(Long material, Long auxpty, Map<Long, Boolean> materialMap,String calmethod) {
        if (CadEmptyUtils.isEmpty(auxpty)) {
            // 无辅助属性，统一为0
            return 0L;
        } else {
            DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxpty, "bd_flexauxprop");
            return CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(material),auxptyObj, materialMap, calmethod);
        }
    }

    /**
     * 处理存在的数据
     * @param idEntryIdCompleteMap  历史归集删除预提过的单据id和分录id
     * @param srcAndTargetBillsMap  子soruceEntity源单数据
     * @param changeMatAllocMap     返回发生了变更的单据及分录
     * @param selectFields         查询的字段
     * @param appNum  子域
     */
    protected void dealExitsData(Map<Long, DynamicObject> idEntryIdCompleteMap,
                                 Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                 Map<Long, DynamicObject> changeMatAllocMap,
                                 Set<String> selectFields, String appNum) {
        // Output is written into changeMatAllocMap, which the caller owns; nothing is added when
        // either input map is empty.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return;
        }
        for(Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap.entrySet()){
            DynamicObject newBill = srcAndTartgetBill.getValue();
            // Matches new and old data by source bill entry id; targets with no earlier record are
            // skipped.
            Long entryId = newBill.getLong("sourcebillentryid");
            DynamicObject oldBill = idEntryIdCompleteMap.get(entryId);
            if (oldBill == null){
                continue;
            }
            Date nsrcAuditDate = newBill.getDate("nsrcauditdate");
            Date oldNsrcAuditDate = oldBill.getDate("nsrcauditdate");
            // An entry counts as changed only when both audit dates are present and differ, so a
            // missing date on either side is never treated as a change.
            if (nsrcAuditDate!= null && oldNsrcAuditDate != null && nsrcAuditDate.compareTo(oldNsrcAuditDate) != 0){
                changeMatAllocMap.put(entryId, newBill);
            }
        }
    }

    /**
     * 获取完工入库组织对应的源单的单据id和源单分录id的关系，以及源单数据的Map
     * @param srcAndTargetBillsMap 包含的完工入库的源单id
     * @param sourceBillEntity 源单子实体标识
     * @param ruleMappings    归集方案中拉取的源单字段
     * @param fieldMappings    字段映射配置中已经拉取的字段
     * @return  两个关系 key:源单分录Id, value:源单汇报分录
     */
    protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(Map<DynamicObject,
            DynamicObject> srcAndTargetBillsMap,
                                                                   String sourceBillEntity,
                                                                   Set<String> ruleMappings,
                                                                   Set<String> fieldMappings) {
        // Result is keyed by source entry id, with one row per entry of the queried source bills.
        Map<Long, DynamicObject> SrcBillEntryIdAndSrcDataMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return SrcBillEntryIdAndSrcDataMap;
        }
        Set<Long> srcIds = new HashSet<>(16);
        srcAndTargetBillsMap.keySet().forEach(p-> srcIds.add(p.getLong("id")));
        Set<String> selectFields = new HashSet<>(16);
        // 源单分录字段名称
        String entryEntity = "";
        // 字段映射中已经拉取的字段
        if (!CadEmptyUtils.isEmpty(fieldMappings)){
            for (String fieldMapping : fieldMappings){
                // Each field mapping may hold several comma-separated fields, and all are
                // selected.
                String[] splitValue = fieldMapping.split(",");
                if (CadEmptyUtils.isEmpty(splitValue)){
                    continue;
                }
                selectFields.addAll(Arrays.asList(splitValue));
            }

        }
        for (String selectField : selectFields){
            // The entry entity name is the prefix before the first dot of the first dotted field
            // found in the field mappings, e.g. "entryentity.material" gives "entryentity"; rule
            // mapping fields are added afterwards and do not affect it.
            if (CadEmptyUtils.isEmpty(entryEntity) && selectField.contains(".")){
                entryEntity = selectField.split("\\.")[0];
            }
        }

        // 归集方案中配置的字段
        if (!CadEmptyUtils.isEmpty(ruleMappings)){
            for (String value : ruleMappings){
                if (!CadEmptyUtils.isEmpty(value)){
                    selectFields.add(value);
                }
            }
        }
        // With no fields to select there is no query and the map stays empty.
        if (CadEmptyUtils.isEmpty(selectFields)){
            return SrcBillEntryIdAndSrcDataMap;
        }
        // 查询源单
        String selectFieldStr = entryEntity + ".id,"+String.join(",",selectFields);
        // Bills are filtered by header id, taken from the source side of the map.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(sourceBillEntity, selectFieldStr, new QFilter[]{new QFilter("id", "in", srcIds)});
        for (DynamicObject dynamicObject : dynamicObjects){
            SrcBillEntryIdAndSrcDataMap.put(dynamicObject.getLong(entryEntity + ".id"), dynamicObject);
        }
        return SrcBillEntryIdAndSrcDataMap;
    }

    /**
     * 描述：获取源单分录id已计算单位成本的cal_costrecord_subentity的数据信息 <br>
     *
     * @Return key:源单分录id,value:cal_costrecord_subentity字段信息
     */
    protected Map<Long, DynamicObject> getCalCostRecord(Long costAccountId, Set<Long> sourceBillEntryIds) {
        // 获取计算单位成本的数据
        DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);
        // key:源单分录id,value:已计算单位成本的cal_costrecord_subentity数据信息
        Map<Long, DynamicObject> resultMap = new HashMap<>(8);
        // computeIfAbsent keeps the first record returned for each entry id, so later rows for the
        // same entry are ignored and query order decides which one wins.
        costRecords.forEach(e -> {
            // 同一分录出现多条时，取第一个记录
            long bizBillEntryId = e.getLong("bizbillentryid");
            resultMap.computeIfAbsent(bizBillEntryId, s -> e);
        });
        return resultMap;
    }

    /**
     * 描述：获取计算单位成本的数据 DynamicObjectCollection. <br>
     *
     * @Return DynamicObjectCollection[bizbillid,bizbillentryid,actualcost,material,subactualcost,
     * subunitactualcost,costelement,costsubelement] <br>
     */
    protected DynamicObjectCollection getCalCostRecordData(Long costAccountId, Set<Long> sourceBillIds) {
        // The aliases here are the column names callers read; each row is one cost sub-element of
        // an entry.
        String fields = "bizbillid," +
                "entry.bizbillentryid bizbillentryid," +
                "entry.actualcost actualcost," +
                "entry.material material," +
                "entry.subentrycostelement.sub_actualcost subactualcost," +
                "entry.subentrycostelement.sub_unitactualcost subunitactualcost," +
                "entry.subentrycostelement.costelement costelement," +
                "entry.subentrycostelement.costsubelement costsubelement";
        // 获取计算单位成本的数据
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity",
                fields,
                new QFilter[]{new QFilter("entry.bizbillentryid", "in", sourceBillIds),
                        new QFilter("costaccount", "=", costAccountId),
                        new QFilter("datatype", "!=", Character.valueOf('A'))});
        return costRecords;
    }

    /**
     * 获取动态属性的Long值
     */
    protected Long getDynamicPropLong(DynamicObject targetObject, String prop) {
        // A missing property or null value gives 0; a reference object gives its id; any other
        // value is parsed from its text, so non-numeric text throws NumberFormatException.
        if (targetObject.containsProperty(prop)) {
            Object propObj = targetObject.get(prop);
            if (propObj != null) {
                if (propObj instanceof DynamicObject) {
                    return ((DynamicObject) propObj).getLong("id");
                }
                return Long.parseLong(propObj.toString());
            }
            return 0L;
        }
        return 0L;
    }


    protected String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date createDate) {

        // Empty parts become "0" so the key always has four parts before the optional date; e.g.
        // material "2002", no version, auxiliary property 5, org 7 gives "2002@0@5@7", followed by
        // "@" and the epoch milliseconds when a date is given.
        materialId =   CadEmptyUtils.isEmpty(matVersionId) ? materialId + "@" + "0" : materialId + "@" + matVersionId;
        materialId =    CadEmptyUtils.isEmpty(auxptyId) ? materialId + "@" + "0" : materialId + "@" + auxptyId;
        materialId =    CadEmptyUtils.isEmpty(manuorg) ? materialId + "@" + "0" : materialId + "@" + manuorg;
        if(createDate != null) {
            materialId = materialId + "@" + createDate.getTime();
        }

        return materialId;
    }


    protected Map<String, Pair<Long,Long>>  getStringPairMap(Collection<DynamicObject> bills,  Date createTime, Long orgId) {

        // Every bill contributes a material, version, auxiliary property and manufacturing org
        // tuple paired with the same createTime, collected into a set.
        Set<Tuple<FourTuple<Long, Long, Long, Long>,Date>> materialToDateThreeTuple =  bills.stream().map(e -> new Tuple<FourTuple<Long, Long, Long, Long>, Date>
                    (new FourTuple<Long, Long, Long, Long>(e.getLong("material"), e.getLong("matversion"), e.getLong("auxpty"), e.getLong("manuorg")), createTime)).collect(Collectors.toSet());


        // Calls getAcaSubElementByOrg of the macc/cad SubElementAndMatService with the org id and
        // the tuple set; the result is cast unchecked to the declared map type.
        return  (Map<String, Pair<Long,Long>>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getAcaSubElementByOrg",
                new Object[]{orgId, materialToDateThreeTuple});

    }

    /**
     * 获取核算维度赋值为【物料+辅助属性】时，物料是否启用辅助属性
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId,
                                                 Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                 TreeMap<String, String> collConfigRuleMappingMap){
        Set<Long> materialIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBillDyn = srcAndTargetBills.getKey();
            // Without a non-empty material mapping no ids are collected and getAssistMap receives
            // an empty set.
            if (collConfigRuleMappingMap != null && collConfigRuleMappingMap.containsKey("material") && !CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material"))) {
                String material1Field = collConfigRuleMappingMap.get("material");
                // The mapped field's value is parsed from its text, so a null value throws a
                // NullPointerException.
                Long materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
                materialIds.add(materialId);
            }
        }
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
        return materialMap;
    }

}
