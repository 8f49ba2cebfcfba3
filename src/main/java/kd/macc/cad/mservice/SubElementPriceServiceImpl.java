/*
 * Looks up the cost-element prices of one material under one cost type and returns them as maps
 * with the keys element, subelement and amount. getSubElementPrice first stores reusable filters
 * in a map keyed by field name. It then reads one matching cad_matcostinfo record, and that
 * record's entry rows give the amounts. When no record matches, getMaCost tries the
 * cad_subelement_material rows for the same cost type and material, and after that the cost type's
 * default subelement. Both fallbacks go through getElement with a zero amount. getFilters reads
 * the shared map by key, so stage 1 and stage 2 filter on the same costtype and material
 * conditions.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.SubElementPriceService;

/**
 * @Description: 获取物料成本要素的接口
 */
@Deprecated
public class SubElementPriceServiceImpl implements SubElementPriceService {
    /**
     * 获取物料某成本要素的价格
     *
     * @param costTypeId 成本类型
     * @param matId      物料
     * @return 物料成本要素信息
     */
    @Override
    public List<Map<String, Object>> getSubElementPrice(Long costTypeId, Long matId, Long matVersion, Long auxpty) {
        //物料成本要素list
        List<Map<String,Object>> matCostList = new ArrayList<>(10);

        //参数不完整,直接返回list
        if (costTypeId == null || matId == null) return matCostList;

        //用于缓存参数
        Map<String, QFilter> dataMap = new HashMap<>(16);
        // The costtype and material filters are always stored, and getFilters looks them up by
        // exactly these keys, so renaming a key here silently drops that condition.
        dataMap.put("costtype", new QFilter("costtype", "=", costTypeId));
        dataMap.put("material", new QFilter("material", "=", matId));
        // Version and auxiliary property filters are added only when CadEmptyUtils.isEmpty does
        // not report them empty. Without a version, stage 1 matches every version, and the
        // "matversion desc" order with a limit of 1 keeps the highest one.
        if(!CadEmptyUtils.isEmpty(matVersion)){
            dataMap.put("matversion", new QFilter("matversion", "=", matVersion));
        }
        if(!CadEmptyUtils.isEmpty(auxpty)) {
            dataMap.put("auxpty", new QFilter("auxpty", "=", auxpty));
        }

        //查询物料成本要素
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo",
                getFilters(1, dataMap).toArray(new QFilter[0]), "matversion desc", 1);
        // At most one primary key is requested, so load[0] below is the only record that can be
        // read.
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));

        //若该品版存在物料成本要素,则取出价格
        if(!CadEmptyUtils.isEmpty(load)){
            List<DynamicObject> entrys = load[0].getDynamicObjectCollection("entryentity");
            // A found record with a null entry collection is treated as having no rows, so the
            // method returns an empty list and does not fall back to the category lookup.
            entrys = entrys == null ? new ArrayList<>() : entrys;
            for (DynamicObject entry : entrys) {
                Map<String, Object> map = new HashMap<>(16);
                // Element and subelement are read as the ids of the referenced objects, and amount
                // is the entry's standardcost.
                long element = entry.getLong("element.id");
                long subelement = entry.getLong("subelement.id");
                BigDecimal amount = entry.getBigDecimal("standardcost");
                //物料成本信息
                map.put("element", element);
                map.put("subelement", subelement);
                map.put("amount", amount);
                matCostList.add(map);
            }
            return matCostList;
        }

        //若该品版不存在物料成本要素,则去查物料大类报价
        return getMaCost(costTypeId, matId, matCostList, dataMap);
    }



    /**
     * Appends rows to matCostList, which is empty on entry from getSubElementPrice, and returns
     * the same list. The category subelements are tried first and the default subelement second.
     */
    private List<Map<String,Object>> getMaCost(Long costTypeId, Long matId, List<Map<String, Object>> matCostList, Map<String, QFilter> dataMap) {
        //查询物料大类中的成本要素
        DynamicObjectCollection query = QueryServiceHelper.query("cad_subelement_material", "subelement",
                getFilters(2, dataMap).toArray(new QFilter[0]));

        //获取成本要素id
        Set<Long> subElementIds = new HashSet<>(16);
        //获取大类报价
        if(!CadEmptyUtils.isEmpty(query)){
            // Each category row contributes its subelement id, and the set removes duplicates
            // across rows.
            for (DynamicObject subMat : query) {
                Long subelEmentId = subMat.getLong("subelement");
                subElementIds.add(subelEmentId);
            }

            //若该品版所属的物料大类中存在物料大类报价参数
            boolean isEmpty = CadEmptyUtils.isEmpty(subElementIds);
            // Category subelements get an amount of zero, because the category holds no price of
            // its own here.
            if (!isEmpty) {
                //将金额置为0放入list表中
                getElement(matCostList, subElementIds, BigDecimal.ZERO);
            }
            //若已取到成本要素,则无需取默认成本要素
            if (!CadEmptyUtils.isEmpty(matCostList)) return matCostList;
        }

        //若物料大类中不存在大类物料报价参数,则取默认成本要素
        Long defSubelementId = SubElementHelper.getDefSubElementIdByCosttype(costTypeId, "001");
        //若默认成本要素存在,则将成本要素id放入set
        if(!CadEmptyUtils.isEmpty(defSubelementId)) {
            // A default id replaces any collected category ids. If no default exists, the set
            // keeps the category ids collected above, which may be none, and getElement runs on
            // those.
            subElementIds.clear();
            subElementIds.add(defSubelementId);
        }
        //将默认成本要素放入list表中
        getElement(matCostList, subElementIds, BigDecimal.ZERO);
        // This can be empty when neither the category ids nor the default id match any
        // cad_elementdetail row.
        return matCostList;
    }

    /**
     * 根据顺序返回对应的过滤条件
     *
     * @param type    阶段
     * @param dataMap 存放参数的map
     * @return 过滤条件
     */
    protected List<QFilter> getFilters(int type, Map<String, QFilter> dataMap) {
        List<QFilter> qfList = new ArrayList<>(10);
        // Stage 1 adds the status "C" and enable 1 conditions plus the optional version and
        // auxiliary property filters. Stage 2 uses only cost type and material. Stage 3 is not
        // called in this class, and any other value gives an empty list.
        switch (type) {
            case 1://从物料成本档案中获取物料成本要素
                qfList.add(dataMap.get("costtype"));
                qfList.add(dataMap.get("material"));
                // Only material cost records with status "C" and enable 1 are considered.
                qfList.add(new QFilter("status", "=", "C"));
                qfList.add(new QFilter("enable", "=", Integer.valueOf(1)));
                //若参数中带了物料版本，辅助属性参数
                if(dataMap.get("matversion")!=null) qfList.add(dataMap.get("matversion"));
                if(dataMap.get("auxpty")!=null) qfList.add(dataMap.get("auxpty"));
                break;
            case 2://从物料大类报价中获取物料大类的成本要素
                qfList.add(dataMap.get("costtype"));
                qfList.add(dataMap.get("material"));
                break;
            case 3://默认成本要素的过滤条件
                qfList.add(new QFilter("type", "=", "001"));
                qfList.add(new QFilter("defaultvalue", "=", Integer.valueOf(1)));
                qfList.add(new QFilter("status", "=", "C"));
                qfList.add(new QFilter("enable", "=", Integer.valueOf(1)));
                break;
            default:
                break;
        }
        return qfList;
    }

    /**
     * 根据成本要素id获取成本要素,并组装list
     *
     * @param matCostList 最终list
     * @param subElementIds 成本要素id
     * @param val 成本要素价格
     */
    private void getElement(List<Map<String, Object>> matCostList, Set<Long> subElementIds, BigDecimal val) {
        //构建过滤条件
        QFilter qFilter = new QFilter("subelement", "in", subElementIds);
        //获取成本要素明细
        DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "subelement,element",
                new QFilter[]{qFilter});

        // Each detail row becomes one map, so a subelement listed in several detail rows produces
        // several entries, and all of them carry the same val.
        if(!CadEmptyUtils.isEmpty(details)) {
            for (DynamicObject detail : details) {
                Map<String, Object> map = new HashMap<>(16);
                Long element = detail.getLong("element");
                Long subelement = detail.getLong("subelement");

                map.put("element", element);
                map.put("subelement", subelement);
                map.put("amount", val);
                matCostList.add(map);
            }
        }
    }
}
