/*
 * Reads the material attribute of the given materials from their production information in the
 * given product orgs, in a single query that returns a DataSet.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Production data the standard cost roll-up reads about its materials: the production information
 * of materials in the product orgs (bd_materialmftinfo, audited and enabled), whose material
 * attribute ("10030" self-made, "10040" purchased, "10050" outsourced, "10020" virtual) tells
 * whether a material is priced through its BOM or at its purchase price.
 */
public class BomRuleSettingStdCalcHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private BomRuleSettingStdCalcHelper() {
    }

    /** Rows of masterid (the material) and materialattr of the materials' production information in the orgs. */
    public static DataSet getMatProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        QFilter filter = new QFilter("createorg", "in", productOrgs);
        filter.and("masterid", "in", materialIds);
        // Only audited ("C") and enabled records count.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // Rows come ordered by createorg ascending, and a material kept in several orgs yields one
        // row per org.
        return QueryServiceHelper.queryDataSet("BomRuleSettingStdCalcHelper.getMatProduceInfo", "bd_materialmftinfo",
                "masterid,materialattr", filter.toArray(), "createorg asc");
    }
}
