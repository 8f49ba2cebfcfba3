/*
 * Fills in missing calculation key columns on the cost objects that collected fact output bills
 * point to. doExecute maps each cost object to its bill's source entry. getNeedGenIds keeps only
 * the cost objects that lack a key column reference or key field text. createCbDs pairs those cost
 * objects with their source entries in an in-memory dataset, which is joined to the cost record
 * entries from getCostRecordDs to pick up each entry's calc dimension and no-update fields. Those
 * values, per cost object, go to CalcKeycolHelper.costobjectGenKeyCol together with the set of
 * cost objects whose key field text must also be written.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *@description：更新成本对象的计算关键字
 */
public class GroupCostaccountFactCalckeyAction extends AbstractGroupCostAccountAction {

    @Override
    protected void doExecute() {
        GroupCostAccountContext groupCostAccountContext = getGroupCostAccountContext();
        GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();
        String entity = groupCostAccountContext.getEntity();
        // Only the fact output bill entity is handled; for any other entity the action returns
        // without touching cost objects.
        if(!"cad_factnedoutputbill".equals(entity)){
            return;
        }
        List<DynamicObject> collBills = groupCostAccountContext.getCollBills();
        Map<Long,Long> cbMap = new HashMap<>(10);
        for(DynamicObject collDyn:collBills){
            DynamicObjectCollection dynCols = collDyn.getDynamicObjectCollection("entryentity");
            if(dynCols==null || dynCols.isEmpty()){
                continue;
            }
            // Only the first entry's cost object is read per bill. putIfAbsent keeps the source
            // entry of the first bill seen for a cost object, so a later bill with the same cost
            // object is ignored.
            DynamicObject cob = dynCols.get(0).getDynamicObject("costobject");
            cbMap.putIfAbsent(cob.getLong("id"),collDyn.getLong("sourcebillentry"));
        }
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);
        String calckeycol = "grpcalckeycol";
        String keycolfield = "grpkeycolfield";
        // The group account type picks which pair of columns is read and later written: the crop
        // group type uses the crop columns, and every other type uses the grp columns.
        if(GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(groupCostAccountArgs.getGroupAccountType())){
            calckeycol = "cropcalckeycol";
            keycolfield = "cropkeycolfield";
        }
        List<Long> cbIds = getNeedGenIds(cbMap,keycolfieldUpdateSet,calckeycol,keycolfield);
        // An empty list means every candidate already has both columns filled, so there is nothing
        // to generate.
        if(cbIds.isEmpty()){
            return;
        }

        List<Long> srcEntryIds = new ArrayList<>(10);
        DataSet costObjectFactEntryDs = createCbDs(cbIds,cbMap,srcEntryIds);
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        DataSet costRecords = getCostRecordDs(groupCostAccountContext,srcEntryIds);
        // The join matches on the source bill entry id and adds each matching cost record's calc
        // dimension and no-update fields to the cost object row.
        costObjectFactEntryDs = costObjectFactEntryDs.join(costRecords).on("bizbillentryid","bizbillentryid")
                .select(costObjectFactEntryDs.getRowMeta().getFieldNames(),new String[]{"caldimension","noupdatecalfields"}).finish();

        // If several cost records match one source entry, put overwrites the earlier value, so the
        // last row read wins for that cost object.
        for (Row row : costObjectFactEntryDs) {
            costobjectKeyColMap.put(row.getLong("id"), new Tuple2(row.getString("caldimension"), row.getString("noupdatecalfields")));
        }
        // 更新成本对象的计算关键字
        CalcKeycolHelper.costobjectGenKeyCol(groupCostAccountArgs.getOrgId(), groupCostAccountArgs.getCostAccountId(),
                groupCostAccountArgs.getAppNum(), costobjectKeyColMap, keycolfieldUpdateSet, false, true,groupCostAccountArgs.getGroupAccountType());

    }

    /**
     * Reads the candidates from cad_costobject and skips any object whose key column id and key
     * field text are both non-empty. An object with blank key field text goes into
     * keycolfieldUpdateSet and into the returned list. An object that has text but no key column
     * id goes only into the list. Example: ids 1 (both set), 2 (id set, text blank) and 3 (id
     * empty, text set) return [2, 3] and leave the set as {2}.
     */
    private List<Long> getNeedGenIds(Map<Long, Long> cbMap, Set<Long> keycolfieldUpdateSet,String calckeycol,String keycolfield) {
        QFilter filter = new QFilter("id", "in", cbMap.keySet());
        DataSet ds = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,"+calckeycol+","+keycolfield, filter.toArray(), null);
        List<Long> cbIds = new ArrayList<>(10);
        for (Row row : ds) {
            Long calckeycolId = row.getLong(calckeycol);
            String keycolfieldVal = row.getString(keycolfield);
            Long cbid = row.getLong("id");
            if(!CadEmptyUtils.isEmpty(calckeycolId) && !StringUtils.isEmpty(keycolfieldVal)){
                continue;
            }
            if(StringUtils.isEmpty(keycolfieldVal)){
                keycolfieldUpdateSet.add(cbid);
            }
            cbIds.add(cbid);
        }
        return cbIds;
    }

    /**
     * 创建成本对象数据集
     * @param cbIds 成本对象ID
     * @param cbMap 成本对象ID与来源分录ID的映射
     * @param srcEntryIds 收集来源分录ID
     * @return 成本对象与来源分录的数据集
     */
    private DataSet createCbDs(List<Long> cbIds, Map<Long,Long> cbMap,List<Long> srcEntryIds) {
        // There are two long columns, cost object id and source entry id, and the second is named
        // bizbillentryid to match the cost record join key.
        RowMeta meta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("bizbillentryid", DataType.LongType)});
        DataSetBuilder builder = Algo.create("DiffCalcBaseAction").createDataSetBuilder(meta);
        for(Long cbId:cbIds){
            Long srcEntryId = cbMap.get(cbId);
            // Ids without a mapped source entry are skipped, so srcEntryIds holds exactly the
            // source entries that appear in the dataset rows.
            if (srcEntryId != null) {
                srcEntryIds.add(srcEntryId);
                builder.append(RowFactory.createRow(meta, new Object[]{cbId, srcEntryId}));
            }
        }
        return builder.build();
    }

    /**
     * Selects cost record entries of the current cost account whose business bill entry is in
     * srcEntryIds, limited further by the billstatus and datatype conditions.
     */
    private DataSet getCostRecordDs(GroupCostAccountContext groupCostAccountContext, List<Long> srcEntryIds) {
        String fields = "entry.bizbillentryid bizbillentryid,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields";
        QFilter filter = new QFilter("costaccount","=",groupCostAccountContext.getGroupCostAccountArgs().getCostAccountId());
        filter.and("entry.bizbillentryid","in",srcEntryIds.toArray());
        filter.and("billstatus", "=", "C");
        filter.and("datatype", "!=", 'A');
        Long orgId = groupCostAccountContext.getGroupCostAccountArgs().getOrgId();
        Map<String, List<Map<String, Date>>> orgCostAccountImportScopeDate = groupCostAccountContext.getOrgCostAccountImportScopeDate();
        List<Map<String, Date>> dateMapList = orgCostAccountImportScopeDate.get(orgId+"@"+groupCostAccountContext.getGroupCostAccountArgs().getCostAccountId());
        // When an import scope exists under the key "orgId@costAccountId", only the first range's
        // start and end bound bookdate, both inclusive.
        if(!CadEmptyUtils.isEmpty(dateMapList)){
            filter.and("bookdate",">=",dateMapList.get(0).get("start"));
            filter.and("bookdate","<=",dateMapList.get(0).get("end"));
        }
        DataSet ds = QueryServiceHelper.queryDataSet("costrecord", "cal_costrecord_subentity",fields, filter.toArray(), null);
        return ds;
    }
}
