/*
 * An upgrade step that runs after the SQL scripts of an upgrade and pushes a fixed table of
 * permission-item mappings through the platform permission service, which its log messages
 * describe as adding import and export permission items to business roles. The table is split into
 * consecutive batches of four rows. Each batch is sent in turn to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. The first batch that does not return ok stops
 * the run, and the failure is logged and rethrown as a KDBizException. An UpgradeResult marked
 * successful is returned only when every batch succeeds. The only state is the static mapping
 * table and logger, which are read but never changed.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The upgrade framework reaches this class through IUpgradeService, and its only work is the
 * afterExecuteSqlWithResult override below. PermUpgradeService supplies printMyStatckTrace, which
 * is used when building the rethrown error text; it is not declared here, so it comes from a
 * supertype. The class keeps no instance fields, so each call works only from the static table and
 * its own locals.
 */
public class AppendImExportPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    /**
     * Shared static logger, used only in the catch block to record the localized failure message
     * together with the caught exception before it is rethrown.
     */
    private static Log logger = LogFactory.getLog(AppendImExportPermItemUpgradeService.class);

    // 权限项映射，每行：原实体编码、原权限项ID、目标实体编码、目标权限项ID
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[] {"cad_planfeebill","47156aff000000ac","cad_planfeebill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_planfeebill","47150e89000000ac","cad_planfeebill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_planresource","47156aff000000ac","cad_planresource","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_planresource","47150e89000000ac","cad_planresource","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_planwork","47156aff000000ac","cad_planwork","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_planwork","47150e89000000ac","cad_planwork","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_plancostdriver","47156aff000000ac","cad_plancostdriver","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_plancostdriver","47150e89000000ac","cad_plancostdriver","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_plannonprodalloc","47150e89000000ac","cad_plannonprodalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_planauxprodalloc","47150e89000000ac","cad_planauxprodalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_planbasicalloc","47150e89000000ac","cad_planbasicalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_resourcplanrate","47150e89000000ac","cad_resourcplanrate","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_resourceplanraterpt","47150e89000000ac","cad_resourceplanraterpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_mfgfeebill","47156aff000000ac","cad_mfgfeebill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_mfgfeebill","47150e89000000ac","cad_mfgfeebill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_workqtycollec","47156aff000000ac","sca_workqtycollec","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_workqtycollec","47150e89000000ac","sca_workqtycollec","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_diycostdriver","47156aff000000ac","sca_diycostdriver","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_diycostdriver","47150e89000000ac","sca_diycostdriver","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_nonprodalloc","47150e89000000ac","cad_nonprodalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_auxprodalloc","47150e89000000ac","cad_auxprodalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_basicalloc","47150e89000000ac","cad_basicalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_mfgfeeallocco","47150e89000000ac","cad_mfgfeeallocco","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_mfgfeebilllogarithm","47150e89000000ac","cad_mfgfeebilllogarithm","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_mfgauxallocrpt","47150e89000000ac","cad_mfgauxallocrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_mfgcsallocrpt","47150e89000000ac","cad_mfgcsallocrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_actualrateanalyrpt","47150e89000000ac","cad_actualrateanalyrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costbom","47156aff000000ac","cad_costbom","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costbom","47150e89000000ac","cad_costbom","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_bomsetting","47156aff000000ac","cad_bomsetting","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_bomsetting","47150e89000000ac","cad_bomsetting","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_router","47156aff000000ac","cad_router","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_router","47150e89000000ac","cad_router","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_routersetting","47156aff000000ac","cad_routersetting","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_routersetting","47150e89000000ac","cad_routersetting","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_matcostinfo","47150e89000000ac","cad_matcostinfo","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_purprices","47156aff000000ac","cad_purprices","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_purprices","47150e89000000ac","cad_purprices","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_resourcerate","47156aff000000ac","cad_resourcerate","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_resourcerate","47150e89000000ac","cad_resourcerate","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_resourceout","47156aff000000ac","cad_resourceout","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_resourceout","47150e89000000ac","cad_resourceout","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_outsourceprice","47156aff000000ac","cad_outsourceprice","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_outsourceprice","47150e89000000ac","cad_outsourceprice","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costupdatenew","47150e89000000ac","cad_costupdatenew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_batmodifypricerpt","47156aff000000ac","cad_batmodifypricerpt","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_batmodifypricerpt","47150e89000000ac","cad_batmodifypricerpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_stdrpt","47150e89000000ac","cad_stdrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_finalstdrpt","47150e89000000ac","cad_finalstdrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_stdcostlevelrptnew","47150e89000000ac","cad_stdcostlevelrptnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_compstdcostctrpt","47150e89000000ac","cad_compstdcostctrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_finalstdanalysisrpt","47150e89000000ac","cad_finalstdanalysisrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costinforpt","47150e89000000ac","cad_costinforpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costinforpt","47150e89000000ac","cad_costinforpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_storageinforpt","47150e89000000ac","cad_storageinforpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costtype","47156aff000000ac","cad_costtype","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costtype","47150e89000000ac","cad_costtype","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_productintogroup","47156aff000000ac","cad_productintogroup","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_productintogroup","47150e89000000ac","cad_productintogroup","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costobject","47156aff000000ac","cad_costobject","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costobject","47150e89000000ac","cad_costobject","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_plannedoutputbill","47156aff000000ac","cad_plannedoutputbill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_plannedoutputbill","47150e89000000ac","cad_plannedoutputbill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_factnedoutputbill","47156aff000000ac","cad_factnedoutputbill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_factnedoutputbill","47150e89000000ac","cad_factnedoutputbill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_matusecollect","47156aff000000ac","sca_matusecollect","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_matusecollect","47150e89000000ac","sca_matusecollect","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_resourceuse","47156aff000000ac","sca_resourceuse","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_resourceuse","47150e89000000ac","sca_resourceuse","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_matalloc","47150e89000000ac","sca_matalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_matalloc","47150e89000000ac","aca_matalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_absorbadjust","47156aff000000ac","sca_absorbadjust","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_absorbadjust","47150e89000000ac","sca_absorbadjust","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_resourceabsorb","47156aff000000ac","sca_resourceabsorb","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_resourceabsorb","47150e89000000ac","sca_resourceabsorb","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_equivalent","47156aff000000ac","sca_equivalent","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_equivalent","47150e89000000ac","sca_equivalent","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costconfirm","47150e89000000ac","sca_costconfirm","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_finishdiffbill","47150e89000000ac","sca_finishdiffbill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_unabsorbdiff","47150e89000000ac","sca_unabsorbdiff","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_inproducebill","47150e89000000ac","sca_inproducebill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_purchdiffalloc","47150e89000000ac","sca_purchdiffalloc","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_purchdiffallocin","47150e89000000ac","sca_purchdiffallocin","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_halfprdstructure","47156aff000000ac","sca_halfprdstructure","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_halfprdstructure","47150e89000000ac","sca_halfprdstructure","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_proexecostanalrpt","47150e89000000ac","sca_proexecostanalrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_ppvrpt","47150e89000000ac","sca_ppvrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costobjectlogarithm","47150e89000000ac","cad_costobjectlogarithm","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_collectnumcheck","47150e89000000ac","cad_collectnumcheck","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_matallocrpt","47150e89000000ac","sca_matallocrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_innerdistribution","47150e89000000ac","cad_innerdistribution","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_calcresultrpt","47150e89000000ac","sca_calcresultrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_calcdetailitemprt","47150e89000000ac","sca_calcdetailitemprt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_centerperiodcostrpt","47150e89000000ac","cad_centerperiodcostrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_unabsorbrptnew","47150e89000000ac","sca_unabsorbrptnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_processcostcalrpt","47150e89000000ac","sca_processcostcalrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_compprocesscostrpt","47150e89000000ac","cad_compprocesscostrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_diffresultcomprpt","47150e89000000ac","sca_diffresultcomprpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_diffresultcomplevrpt","47150e89000000ac","sca_diffresultcomplevrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_purdiffallocreport","47150e89000000ac","sca_purdiffallocreport","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_diffallocinrpt","47150e89000000ac","sca_diffallocinrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_diffalloccheckrpt","47150e89000000ac","sca_diffalloccheckrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costcomanalyzerpt","47150e89000000ac","cad_costcomanalyzerpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costredlevelrptnew","47150e89000000ac","sca_costredlevelrptnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costreditemrptnew","47150e89000000ac","sca_costreditemrptnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costanalyzerptnew","47150e89000000ac","sca_costanalyzerptnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costanalyzebymorgrpt","47150e89000000ac","sca_costanalyzebymorgrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_costanalyzebyorgrpt","47150e89000000ac","sca_costanalyzebyorgrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_halfprdstructurerpt","47150e89000000ac","sca_halfprdstructurerpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_subelement","47150e89000000ac","cad_subelement","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_mfgfeeimpsch","47156aff000000ac","sca_mfgfeeimpsch","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_mfgfeeimpsch","47150e89000000ac","sca_mfgfeeimpsch","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costobjectrule","47156aff000000ac","cad_costobjectrule","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costobjectrule","47150e89000000ac","cad_costobjectrule","4730fc9f000004ae",new Long[] {}},
            new Object[] {"bos_costcenter","47156aff000000ac","bos_costcenter","4730fc9f000003ae",new Long[] {}},
            new Object[] {"bos_costcenter","47150e89000000ac","bos_costcenter","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costcentergroup","47156aff000000ac","cad_costcentergroup","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costcentergroup","47150e89000000ac","cad_costcentergroup","4730fc9f000004ae",new Long[] {}},
            new Object[] {"bos_costcentersourcemap","47156aff000000ac","bos_costcentersourcemap","4730fc9f000003ae",new Long[] {}},
            new Object[] {"bos_costcentersourcemap","47150e89000000ac","bos_costcentersourcemap","4730fc9f000004ae",new Long[] {}},
            new Object[] {"bos_costcenterfieldmap","47156aff000000ac","bos_costcenterfieldmap","4730fc9f000003ae",new Long[] {}},
            new Object[] {"bos_costcenterfieldmap","47150e89000000ac","bos_costcenterfieldmap","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_costdriver","47156aff000000ac","cad_costdriver","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_costdriver","47150e89000000ac","cad_costdriver","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_new_workactivity","47156aff000000ac","cad_new_workactivity","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_new_workactivity","47150e89000000ac","cad_new_workactivity","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_mfgfeeallocstdnew","47156aff000000ac","sca_mfgfeeallocstdnew","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_mfgfeeallocstdnew","47150e89000000ac","sca_mfgfeeallocstdnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_overheadallotcost","47156aff000000ac","sca_overheadallotcost","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_overheadallotcost","47150e89000000ac","sca_overheadallotcost","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_proallocstd","47156aff000000ac","sca_proallocstd","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_proallocstd","47150e89000000ac","sca_proallocstd","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_wipcostinit","47156aff000000ac","sca_wipcostinit","4730fc9f000003ae",new Long[] {}},
            new Object[] {"sca_wipcostinit","47150e89000000ac","sca_wipcostinit","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_matusecollect","47156aff000000ac","aca_matusecollect","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_matusecollect","47150e89000000ac","aca_matusecollect","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_proextraprice","47156aff000000ac","aca_proextraprice","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_proextraprice","47150e89000000ac","aca_proextraprice","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_wipadjustbill","47156aff000000ac","aca_wipadjustbill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_wipadjustbill","47150e89000000ac","aca_wipadjustbill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_wipcostcheck","47150e89000000ac","aca_wipcostcheck","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_terminalwipmatcheck","47156aff000000ac","aca_terminalwipmatcheck","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_terminalwipmatcheck","47150e89000000ac","aca_terminalwipmatcheck","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_inproallocstdval","47150e89000000ac","cad_inproallocstdval","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_equivalent","47156aff000000ac","aca_equivalent","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_equivalent","47150e89000000ac","aca_equivalent","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_finishcosttranfer","47150e89000000ac","aca_finishcosttranfer","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_realtimecalcrpt","47150e89000000ac","aca_realtimecalcrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_realtimefinishcostrpt","47150e89000000ac","aca_realtimefinishcostrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_mfgplanfeerate","47156aff000000ac","aca_mfgplanfeerate","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_mfgplanfeerate","47150e89000000ac","aca_mfgplanfeerate","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_inoutqueryrpt","47150e89000000ac","aca_inoutqueryrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_processinoutputrpt","47150e89000000ac","cad_processinoutputrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_matcalcanalrpt","47150e89000000ac","aca_matcalcanalrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_mfgcocalcanalrpt","47150e89000000ac","aca_mfgcocalcanalrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_terminalwipmatrpt","47150e89000000ac","aca_terminalwipmatrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_calcresultnew","47150e89000000ac","aca_calcresultnew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_finishstockcostrpt","47150e89000000ac","aca_finishstockcostrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_costsumquerynew","47150e89000000ac","aca_costsumquerynew","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_prosumcostquery","47150e89000000ac","aca_prosumcostquery","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_prounitcostcomquery","47150e89000000ac","aca_prounitcostcomquery","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_procostbehavioranal","47150e89000000ac","aca_procostbehavioranal","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_properiodcostcmpanal","47150e89000000ac","aca_properiodcostcmpanal","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_orderquery","47150e89000000ac","aca_orderquery","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_procostcmpanlrpt","47150e89000000ac","aca_procostcmpanlrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"sca_matallocstd","47150e89000000ac","sca_matallocstd","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_proallocstd","47156aff000000ac","aca_proallocstd","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_proallocstd","47150e89000000ac","aca_proallocstd","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_projoinallocstd","47156aff000000ac","aca_projoinallocstd","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_projoinallocstd","47150e89000000ac","aca_projoinallocstd","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_wipcostinit","47156aff000000ac","aca_wipcostinit","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_wipcostinit","47150e89000000ac","aca_wipcostinit","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_processcostcalrpt","47150e89000000ac","aca_processcostcalrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"cad_subelementexpense","47156aff000000ac","cad_subelementexpense","4730fc9f000003ae",new Long[] {}},
            new Object[] {"cad_subelementexpense","47150e89000000ac","cad_subelementexpense","4730fc9f000004ae",new Long[] {}},
            new Object[] {"aca_subelementandmat","47156aff000000ac","aca_subelementandmat","4730fc9f000003ae",new Long[] {}},
            new Object[] {"aca_subelementandmat","47150e89000000ac","aca_subelementandmat","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_costcarrybill","47156aff000000ac","eca_costcarrybill","4730fc9f000003ae",new Long[] {}},
            new Object[] {"eca_costcarrybill","47150e89000000ac","eca_costcarrybill","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_workhoursrate","47156aff000000ac","eca_workhoursrate","4730fc9f000003ae",new Long[] {}},
            new Object[] {"eca_workhoursrate","47150e89000000ac","eca_workhoursrate","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_workhoursrate","47156aff000000ac","eca_workhoursrate","4730fc9f000003ae",new Long[] {}},
            new Object[] {"eca_workhoursrate","47150e89000000ac","eca_workhoursrate","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_costsumrpt","47150e89000000ac","eca_costsumrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_costdetailitemrpt","47150e89000000ac","eca_costdetailitemrpt","4730fc9f000004ae",new Long[] {}},
            new Object[] {"eca_init","47156aff000000ac","eca_init","4730fc9f000003ae",new Long[] {}},
            new Object[] {"eca_init","47150e89000000ac","eca_init","4730fc9f000004ae",new Long[] {}},
            new Object[] {}
    );

    /**
     * Builds its result in one pass over the mapping table, so the outcome depends on nothing but
     * that table and the permission service's answers. On success it returns a result with success
     * true and a completion log text. On failure it never returns: the catch block logs the error
     * and throws a KDBizException, so the caller learns of a failed batch only through that
     * exception.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A new result object is made on every call, so nothing carries over from earlier runs of
        // this upgrade step.
        UpgradeResult result = new UpgradeResult();
        // The level is set to "warning" before any work and is not changed anywhere in this
        // method, so a fully successful run also carries this level.
        result.setEl("warning");
        // Success starts out true and is set to false only on the failure paths: a batch that is
        // not ok, or any exception caught below.
        result.setSuccess(true);
        // Guava's Lists.partition splits the table into consecutive sublists of four rows, keeping
        // table order, and the last sublist is shorter when the row count is not a multiple of
        // four. The sublists are views over the fixed-size list made by Arrays.asList. Under the
        // table comment, a row holds source entity, source item ID, target entity and target item
        // ID, followed by an empty Long array. For example, the first batch holds the two
        // cad_planfeebill rows followed by the two cad_planresource rows.
        List<List<Object[]>> partition = Lists.partition(oldEntPerItem2NewMapList, 4);
        // The try block covers both message loads and every batch, so any exception raised here,
        // including the one this loop throws on a failed batch, ends in the catch block below.
        try {
            // ResManager.loadKDString looks up a localized text by the key
            // "AppendImExportPermItemUpgradeService_0" in the "macc-cad-mservice" resource
            // project, with the Chinese string as the default. The text says the upgrade has
            // started and is placed on the result before any batch runs.
            result.setLog(ResManager.loadKDString("追加“业务角色”的“导入”“导出”权限项-升级程序，升级开始。", "AppendImExportPermItemUpgradeService_0", "macc-cad-mservice", new Object[0]));
            // Batches go through strictly in table order, and the loop is left at the first one
            // that fails. Batches already handled before a failure are not undone by this method.
            for (List<Object[]> list : partition) {
                // A fresh builder for each batch means that any error text read from it after the
                // call comes only from the current batch, not from earlier ones.
                StringBuilder pProcessInfo = new StringBuilder();
                // The helper is given the current four-row batch along with the builder, which it
                // can fill with process details. Its PermResult is the only signal checked for
                // whether the batch went through.
                PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(list, pProcessInfo);
                // Only isOk decides the outcome. When the batch succeeds, whatever the helper
                // wrote into the builder is dropped along with the builder.
                if(!upgradeResult.isOk()){
                    // Marks the result as failed before leaving the loop, although the catch block
                    // sets the same flag again.
                    result.setSuccess(false);
                    // Stores the helper's process details as the error info. The catch block then
                    // overwrites this with the exception message, which here is the same text.
                    result.setErrorInfo(pProcessInfo.toString());
                    // A plain Exception carrying the builder text is thrown so that control jumps
                    // straight to the catch block. This skips the remaining batches and the
                    // completion message, and the same text comes back there through
                    // e.getMessage().
                    throw new Exception(pProcessInfo.toString());
                }
            }
            // This line is reached only after every batch has returned ok. The completion text is
            // loaded from key "AppendImExportPermItemUpgradeService_1" in the same resource
            // project.
            result.setLog(ResManager.loadKDString("追加“业务角色”的“导入”“导出”权限项-升级程序，升级执行完毕。", "AppendImExportPermItemUpgradeService_1", "macc-cad-mservice", new Object[0]));
        } catch (Exception e) {
            // Sets the error info from whatever was caught. For a failed batch this is the builder
            // text. For an exception raised by the helper or by a message lookup, it is that
            // exception's own message.
            result.setErrorInfo(e.getMessage());
            // Makes sure success is false whichever path led here, including exceptions that did
            // not come from the ok check.
            result.setSuccess(false);
            // Loads the localized failure text, key "AppendImExportPermItemUpgradeService_2". It
            // is used both for the log entry and as the start of the rethrown message.
            String errorInfo = ResManager.loadKDString("追加“业务角色”的“导入”“导出”权限项-升级程序，升级执行异常。", "AppendImExportPermItemUpgradeService_2", "macc-cad-mservice", new Object[0]);
            // Logs at warn level with the caught exception attached, so its stack trace goes to
            // the log before it is turned into a business exception.
            logger.warn(errorInfo,e);
            // Rethrows as a KDBizException whose message is the localized failure text followed
            // directly by the string from printMyStatckTrace(e). Because this throw leaves the
            // method, the result object marked failed above is never returned to the caller.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        // Only the success path gets here, so the returned result always has success true, the
        // "warning" level and the completion text set by the last setLog call.
        return result;
    }
}
