/*
 * Answers three queries about cost-centre mappings and process costing, each returning a map whose
 * "msg" reports the outcome and whose "data" is a JSONObject. getBaseInfo wraps
 * getMappingAndProcessOrg, which lists the work-centre mappings of the given org's permitted cost
 * centres, valid on a business date. It also lists the orgs the current user may access that have
 * processcost enabled in cad_sysparam. isWorkCenterRef reports which given work centres appear in
 * a cost-centre source map or in cad_resourcerate. isStartProcessCost resolves each production org
 * to a calc org through getCalcOrgByManuOrg and keeps those whose calc org has processcost set.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.BaseInfoService;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @desc 获取成本中心、工作中心映射数据
 */
public class BaseInfoServiceImpl implements BaseInfoService {

    private static final Log logger = LogFactory.getLog(BaseInfoServiceImpl.class);

    @Override
    public Map<String, Object> getBaseInfo(Long orgId, Map<String, Object> paramMap) {
        // This map is returned only on failure and then holds just "msg", with no "data" key. Any
        // exception from the helper, including a bizdate value that is not a Date, ends up here.
        Map<String, Object> result = new HashMap<String, Object>(16);
        try {
            return getMappingAndProcessOrg(orgId,paramMap);
        }catch (Exception ex){
            logger.error("查询成本中心映射异常",ex);
            result.put("msg","query mapping data occurs error");
            return result;
        }
    }

    @Override
    public Map<String, Object> isWorkCenterRef(List<Long> workCenterIds) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        JSONObject resObject = new JSONObject();
        // Empty input still returns a "data" object, but without the refWorkCenterIds key.
        if(CadEmptyUtils.isEmpty(workCenterIds)){
            logger.info("传入工作中心为空");
            result.put("msg","no available data");
            result.put("data",resObject);
            return result;
        }
        Set<Long> refWorkCenterIds = Sets.newHashSet();
        // Unlike getBaseInfo, no effect or expiry date filter is applied, so an expired mapping
        // still counts as a reference.
        QFilter sourceTypeFilter = new QFilter("entryentity.sourcetype","=","mpdm_workcentre");
        QFilter sourceDataFilter = new QFilter("entryentity.sourcedata","in",workCenterIds);
        DynamicObjectCollection centerSourceDc = QueryServiceHelper.query("bos_costcentersourcemap",
                "id,costcenter,effectdate,expdate,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
                new QFilter[] { sourceTypeFilter, sourceDataFilter });
        // The query selects entry fields, so it yields one row per matching entry, and the set
        // removes repeated work centre ids.
        for(DynamicObject centerSource:centerSourceDc){
            refWorkCenterIds.add(centerSource.getLong("sourcedata"));
        }

        // Resource rate rows are a second, independent source of references. An id found in either
        // source is reported.
        QFilter filter = new QFilter("workcenter","in",workCenterIds);
        DataSet workCenterDc = QueryServiceHelper.queryDataSet("queryworkCenterDc", "cad_resourcerate","id,workcenter", filter.toArray(), null);
        try {
            Iterator<Row> iterator = workCenterDc.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                refWorkCenterIds.add(row.getLong("workcenter"));
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            workCenterDc.close();
        }

        // Only referenced ids appear in the result. For example, input [1,2,3] with a mapping on 1
        // and rates on 1 and 3 gives {1,3}.
        resObject.put("refWorkCenterIds",refWorkCenterIds);
        result.put("msg","success");
        result.put("data",resObject);
        return result;
    }

    @Override
    public Map<String, Object> isStartProcessCost(List<Long> manuOrgIds) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        JSONObject resObject = new JSONObject();
        if(CadEmptyUtils.isEmpty(manuOrgIds)){
            logger.info("传入生产组织为空");
            result.put("msg","no available data");
            result.put("data",resObject);
            return result;
        }
        Map<Long, Long> manuOrgIdToCalcOrgMap = new HashMap<>(16);
        for(Long manuOrgId :manuOrgIds){
            // Ids that CadEmptyUtils.isEmpty rejects are logged and left out of the map, so they
            // can never be returned.
            if(CadEmptyUtils.isEmpty(manuOrgId)){
                logger.info("isStartProcessCost param is invalid.orgId={}",manuOrgId);
                continue;
            }
            // The calc org comes from getCalcOrgByManuOrg and may be null when the company lookup
            // has no entry for this org.
            Long calcOrg = getCalcOrgByManuOrg(manuOrgId);
            manuOrgIdToCalcOrgMap.put(manuOrgId,calcOrg);
        }
        Set<Long> startProcessManuOrgIds = Sets.newHashSet();
        // The map is empty only when every passed id was skipped.
        if(!CadEmptyUtils.isEmpty(manuOrgIdToCalcOrgMap)){
            QFilter processFilter = new QFilter("org","in",manuOrgIdToCalcOrgMap.values());
            processFilter.and("processcost","=", Boolean.TRUE);
            DynamicObjectCollection startProcessOrgs = QueryServiceHelper.query("cad_sysparam","org,processcost", processFilter.toArray());
            List<Long> startProcessOrgIds=Lists.newArrayList();
            for(DynamicObject startProcessOrg:startProcessOrgs){
                startProcessOrgIds.add(startProcessOrg.getLong("org"));
            }
            if(!CollectionUtils.isEmpty(startProcessOrgIds)){
                // The loop walks the original list, so several production orgs sharing one enabled
                // calc org are all returned. For example, A and B both mapping to enabled C gives
                // {A,B}.
                for(Long manuOrgId :manuOrgIds){
                    Long calOrgId = manuOrgIdToCalcOrgMap.get(manuOrgId);
                    if(startProcessOrgIds.contains(calOrgId)){
                        startProcessManuOrgIds.add(manuOrgId);
                    }
                }
            }
        }
        resObject.put("startProcessManuOrgIds",startProcessManuOrgIds);
        result.put("msg","success");
        result.put("data",resObject);
        return result;
    }



    private Map<String, Object> getMappingAndProcessOrg(final Long orgId,final Map<String, Object> paramMap){
        Map<String, Object> result = new HashMap<String, Object>(16);
        JSONObject resObject = new JSONObject();
        // An empty orgId short-circuits before paramMap is read.
        if(CadEmptyUtils.isEmpty(orgId)){
            logger.info("传入核算组织为空");
            result.put("msg","no available data");
            result.put("data",resObject);
            return result;
        }
        //日期
        Date bizDate = new Date();
        // Without a bizdate entry, mappings are checked against the current time.
        if (paramMap.get("bizdate") != null) {
            bizDate = (Date) paramMap.get("bizdate");
            logger.info("传入日期bizDate为{}", bizDate);
        }
        //1.查询成本中心
        JSONArray jsonArray = new JSONArray();
        // The org's cost centres are narrowed by the current user's data rule for cad_costobject
        // in app sca before the mapping query.
        List<Long> costCenterIds = OrgHelper.getCostCentersByOrg(orgId);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            //根据数据权限过滤成本中心
            List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(orgId), Sets.newHashSet(costCenterIds),"cad_costobject","sca");
            logger.info("成本中心id为{}",enableCostCenters.toString());
            QFilter sourceTypeFilter = new QFilter("entryentity.sourcetype","=","mpdm_workcentre");
            QFilter ccFilter = new QFilter("costcenter","in",enableCostCenters);
            // Both comparisons are strict. A mapping whose effectdate or expdate equals bizDate
            // exactly is excluded.
            QFilter dateFilter = new QFilter("effectdate","<",bizDate).and(new QFilter("expdate",">",bizDate));
            DynamicObjectCollection centerSourceDc = QueryServiceHelper.query("bos_costcentersourcemap",
                    "id,costcenter,effectdate,expdate,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
                    new QFilter[] { sourceTypeFilter, ccFilter, dateFilter });
            // One JSON row is added per mapping entry, so a map with several work-centre entries
            // repeats its id with different sourcedata.
            for(DynamicObject centerSource:centerSourceDc){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",centerSource.getLong("id"));
                jsonObject.put("orgid",orgId);
                jsonObject.put("costcenter",centerSource.getLong("costcenter"));
                jsonObject.put("sourcetype",centerSource.getString("sourcetype"));
                jsonObject.put("sourcedata",centerSource.getLong("sourcedata"));
                jsonObject.put("effectdate",centerSource.getDate("effectdate"));
                jsonObject.put("expdate",centerSource.getDate("expdate"));
                jsonArray.add(jsonObject);
            }
        }
        resObject.put("mapping",jsonArray);



        //2.核算组织当前用户有权限的启用过程成本的核算组织id
        List<Long> processOrgIds = Lists.newArrayList();
        // This list depends only on the current user's permissions, not on orgId.
        List<Long> orgIds = getCurrAccountOrg("cad_costobject", "sca");
        if(!CadEmptyUtils.isEmpty(orgIds)){
            QFilter filter = new QFilter("org","in",orgIds);
            filter.and("processcost","=", Boolean.TRUE);
            DynamicObjectCollection processOrg = QueryServiceHelper.query("cad_sysparam", "org", filter.toArray());
            for (DynamicObject dynamicObject : processOrg) {
                processOrgIds.add(dynamicObject.getLong("org"));
            }
        }
        resObject.put("startProcessOrg",processOrgIds);
        //当前核算组织是否启用了过程成本
        QFilter processFilter = new QFilter("org","=",orgId);
        processFilter.and("processcost","=", Boolean.TRUE);
        boolean curOrgStartProcess = QueryServiceHelper.exists("cad_sysparam", processFilter.toArray());
        // The flag is put at the top level of the result, beside msg, not inside data.
        result.put("curOrgStartProcess",curOrgStartProcess);
        result.put("msg","success");
        result.put("data",resObject);
        return result;
    }


    /**
     * 获取当前用户具有账簿权限组织
     *
     * @param appNum   标识
     * @return 具有账簿权限的组织ID
     */

    public static List<Long> getCurrAccountOrg(String entityId, String appNum) {
        // The list stays empty when the user has neither all-org permission nor any listed org.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = RequestContext.get().getCurrUserId();
        // appNum is resolved to the app's internal id, which the permission query expects.
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        // 查询当前用户拥有该APP的指定实体
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // With all-org permission, the returned list is ignored and every org with function "10"
        // is taken. Otherwise only the permitted orgs that carry that duty are kept.
        if (hasAllOrgPerm) {
            // 此用户拥有的是 所有组织的任何组织的权限
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 此用户拥有部分组织的任何组织的权限
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    /**
     * 根据生产组织获取核算组织id
     */
    private static Long getCalcOrgByManuOrg(Long manuOrg){
        Long calcOrg = 0L;
        Boolean account = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "10");
        Boolean produce = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "04");
        // An org with both functions "10" and "04" is its own calc org. Any other org is looked up
        // in the company map keyed by itself, so the 0L default is always overwritten, possibly
        // with null.
        if(account && produce){
            calcOrg = manuOrg;
        }else{
            Map<Long, Long> corpCalOrg = OrgHelper.getCompanyByOrgAndCorporation(manuOrg);
            calcOrg = corpCalOrg.get(manuOrg);
        }

        return calcOrg;
    }
}
