/*
 * Tests the AI calculation service's cost queries: BOM cost tree, cost drivers, cost trend, cost
 * fluctuation and cost types. Each query goes through the host's registry as a target name plus a
 * JSON argument array, and comes back as a CustomApiResult. Every test starts from a freshly
 * loaded seed, so rows that one test adds to MemoryStore never reach another. Some tests load
 * extra rows on top, and some replace the store with a rolled two-level BOM. The ok and fail
 * helpers sort results by their status flag, while lines and drivers flatten DTO lists into joined
 * strings so a whole list, order included, is checked in one assertion.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.store.MemoryStore;
import kd.macc.cad.mservice.ai.dto.BomCostTreeDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverAnalysisDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverDTO;
import kd.macc.cad.mservice.ai.dto.CostFluctuationDTO;
import kd.macc.cad.mservice.ai.dto.CostTrendDTO;
import kd.macc.cad.mservice.ai.dto.CostTypeDTO;
import kd.macc.cad.mservice.ai.dto.SubElementCostDTO;

/**
 * BOM cost tree, cost drivers, cost trend, cost fluctuation and cost types, on
 * the seed j38-aicost.json: simulation results of cost type 10 for P1 and P2 (aux property 501),
 * costs of its accounting type 20, an effective result for P1 only.
 */
class AiCostQueryTest {

    /**
     * Material keys passed as the query's second argument; P2 carries aux property 501, so its
     * results and names resolve to that property.
     */
    private static final String P1 = "{\"materialId\":1}";
    private static final String P2 = "{\"materialId\":2,\"materialAuxPropId\":501}";

    @BeforeEach
    void seed() throws Exception {
        // Clears the store and reloads the seed before every test, so rows a test adds stay local
        // to it.
        AiCostSeed.load();
    }

    @Test
    void bomCostTreeThroughTheRegistry() throws Exception {
        // Arguments are cost type, material key and the comprehensive flag; false asks for the
        // itemized tree.
        BomCostTreeDTO tree = this.<BomCostTreeDTO>ok("queryBomCostTree", "[10," + P1 + ",false]");
        // Without an aux property the keycol is "material:" followed by the material id.
        assertEquals("P1 产品1 material:1", tree.getMaterialNumber() + " " + tree.getMaterialName() + " " + tree.getKeycol());
        // Itemized: own-level lines (a resource stands in for the sub-material) and components.
        assertEquals(Arrays.asList("直接材料/组件1/18/null", "直接人工/机加工/6/0010"), lines(tree.getCostDetails()));
    }

    @Test
    void bomCostTreeStructuresAndFallbacks() throws Exception {
        // Comprehensive: the rolled-up line replaces the components; the aux property is named.
        BomCostTreeDTO p2 = this.<BomCostTreeDTO>ok("queryBomCostTree", "[10," + P2 + ",true]");
        assertEquals("颜色:红", p2.getAuxPtyName());
        // Each entry reads sub-element / sub-material / standard cost / operation number; the
        // rolled-up material line has no sub-material or operation, so both print as null.
        assertEquals(Arrays.asList("直接人工/机加工/4/0010", "直接材料/null/15/null"), lines(p2.getCostDetails()));
        // No simulation: the material cost record of the cost type; neither: 40004.
        BomCostTreeDTO c1 = this.<BomCostTreeDTO>ok("queryBomCostTree", "[10,{\"materialId\":3},false]");
        // Material 3 has no simulation result, so its single line comes from the cost type's
        // material cost record.
        assertEquals(Collections.singletonList("直接材料/null/5/null"), lines(c1.getCostDetails()));
        // Material 4 has neither a simulation result nor a cost record, and the service answers
        // error code 40004 instead of an empty tree.
        assertEquals("40004", fail("queryBomCostTree", "[10,{\"materialId\":4},true]").getErrorCode());
        // An aux property type without a value source is named from the assistant data.
        MemoryStore.load("{\"bd_auxproperty\": [{\"id\": 511, \"flexfield\": \"f1\", \"name\": \"颜色\"}]}");
        assertEquals("颜色:红", this.<BomCostTreeDTO>ok("queryBomCostTree", "[10," + P2 + ",true]").getAuxPtyName());
    }

    @Test
    void costDriverThroughTheRegistry() throws Exception {
        CostDriverAnalysisDTO analysis = this.<CostDriverAnalysisDTO>ok("analyzeCostDriver", "[10," + P1 + "]");
        // P1 has an effective result, so that result is the previous data and is named as the
        // source.
        assertEquals("已生效卷算结果", analysis.getDataSource());
        // Change rate is change over previous as a percentage to two places: 1 / 23 = 0.0435,
        // shown as 4.35.
        assertEquals("24 23 1 4.35", analysis.getCurrentTotalCost() + " " + analysis.getPreviousTotalCost() + " "
                + analysis.getTotalChangeAmount() + " " + analysis.getTotalChangeRate());
        // Largest change first: price 8 -> 9 at the same quantity, the sub-element gone since, none.
        assertEquals(Arrays.asList("直接材料 PRICE_UP 2 12.50", "已移除子要素(ID:803) REMOVED -1 -100", "直接人工 UNCHANGED 0 0.00"),
                drivers(analysis));
    }

    @Test
    void costDriverFallsBackToMaterialCostsAndNeedsCurrentData() throws Exception {
        // P2 has no effective result: the accounting type's cost record, by cost direction only.
        CostDriverAnalysisDTO analysis = this.<CostDriverAnalysisDTO>ok("analyzeCostDriver", "[10," + P2 + "]");
        // P2 has no effective result, so the previous data is the accounting type's cost record
        // and the source label says so.
        assertEquals("物料成本信息", analysis.getDataSource());
        // Labour falls 2 on 6, giving -33.33; with no quantities in a cost record, a driver can
        // only be COST_DOWN, COST_UP or UNCHANGED.
        assertEquals(Arrays.asList("直接人工 COST_DOWN -2 -33.33", "直接材料 UNCHANGED 0 0.00"), drivers(analysis));
        // Drivers built from a cost record leave the previous quantity null, not zero.
        assertEquals(null, analysis.getDrivers().get(0).getPreviousQty());
        assertEquals("40004", fail("analyzeCostDriver", "[10,{\"materialId\":4}]").getErrorCode());
    }

    @Test
    void costTrendOverTheLastYearThroughTheRegistry() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Thirty days back stays inside the one-year window on any run day, so the test does not
        // depend on the clock.
        Date recent = new Date(System.currentTimeMillis() - 30L * 24 * 3600_000L);
        String at = time.format(recent);
        // A record of a month ago counts; one that expires as it takes effect and one of over a
        // year ago (1103, 2020) do not; the initial record of 2000-01-01 always does.
        MemoryStore.load("{\"cad_matcostinfo\": ["
                + "{\"id\": 1104, \"costtype\": 20, \"keycol\": \"material:1\", \"effectdate\": \"" + at + "\", \"expdate\": \"2999-12-31 23:59:59\","
                + " \"entryentity\": [{\"subelement\": 801, \"standardcost\": 7}, {\"subelement\": 801, \"standardcost\": 3}]},"
                + "{\"id\": 1105, \"costtype\": 20, \"keycol\": \"material:1\", \"effectdate\": \"" + at + "\", \"expdate\": \"" + at + "\","
                + " \"entryentity\": [{\"subelement\": 801, \"standardcost\": 99}]}]}");
        // One point per effective date: the initial record totals 23, and 1104 adds its two
        // entries of the same sub-element, 7 + 3 = 10; 1105 expires as it takes effect and is
        // dropped.
        List<CostTrendDTO> trend = this.<List<CostTrendDTO>>ok("queryCostTrend", "[10," + P1 + "]");
        assertEquals(Arrays.asList("2000-01-01=23", day.format(recent) + "=10"),
                trend.stream().map(t -> t.getEffectDate() + "=" + t.getTotalStdCost()).collect(Collectors.toList()));
        // Cost type 20 is no simulation type: it has no accounting type to read.
        assertTrue(this.<List<CostTrendDTO>>ok("queryCostTrend", "[20," + P1 + "]").isEmpty());
    }

    @Test
    void costFluctuationThroughTheRegistry() throws Exception {
        // The second argument is a JSON array of material keys, so both materials are compared in
        // one call.
        List<CostFluctuationDTO> list = this.<List<CostFluctuationDTO>>ok("analyzeCostFluctuation", "[10,[" + P1 + "," + P2 + "]]");
        // Unchanged sub-elements are left out; P1 is compared with its effective result, P2 with
        // its cost record.
        assertEquals(Arrays.asList("P1 直接材料 16 18 12.50", "P2 直接人工 6 4 -33.33"),
                list.stream().map(f -> f.getMaterialNumber() + " " + f.getSubElementName() + " " + f.getPrevCost() + " "
                        + f.getCurrCost() + " " + f.getChangePercent()).collect(Collectors.toList()));
        // An empty material list is refused with 40001 rather than answered with an empty list.
        assertEquals("40001", fail("analyzeCostFluctuation", "[10,[]]").getErrorCode());
    }

    @Test
    void costTypeByIdNumberOrName() throws Exception {
        // Rethrows checked exceptions unchecked so the helper fits Function; assertion errors from
        // ok pass straight through.
        Function<String, String> query = args -> {
            try {
                return this.<List<CostTypeDTO>>ok("queryCostType", args).stream()
                        .map(t -> t.getCostTypeNumber() + (t.isEnabled() ? "" : "(off)")).collect(Collectors.joining(","));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Arguments are id, number and name fragment; with id 10 the result is SIM01 even though a
        // name fragment is also given.
        assertEquals("SIM01", query.apply("[10,null,\"停用\"]"));
        // The number is trimmed before matching, and disabled types are listed too, marked "(off)"
        // by this mapping.
        assertEquals("SIM02(off)", query.apply("[null,\" SIM02 \",\"模拟\"]"));
        // An empty number is ignored, so the name fragment alone matches all three types, listed
        // by number.
        assertEquals("ACC01,SIM01,SIM02(off)", query.apply("[null,\"\",\"成本\"]"));
        // A number that matches nothing gives an empty list, not an error.
        assertEquals("", query.apply("[null,\"X\",null]"));
        // A blank number with no id and no name is refused with error code 400.
        CustomApiResult<?> none = fail("queryCostType", "[null,\" \",null]");
        assertEquals("400", none.getErrorCode());
    }

    @Test
    void comprehensiveTreeOfARealRunAddsUpToTheStandardCost() throws Exception {
        // Replaces the seed with the rolled two-level BOM, so materials 41 and 42 have real roll
        // results.
        AiCostSeed.rollTwoLevel();
        // Own lines and the lower levels' own lines down to the purchased materials, scaled:
        // FG-A 20 + 2 x 0.25 h x 12 + 8 x 1.15 + (2 + 3) x 2.35; SF-X 3 + 4 x 1.15 + 2.35.
        for (String[] expected : new String[][]{{"41", "46.95"}, {"42", "9.95"}}) {
            BomCostTreeDTO tree = this.<BomCostTreeDTO>ok("queryBomCostTree", "[10,{\"materialId\":" + expected[0] + "},true]");
            // The line costs must add up to the standard cost: FG-A 20 + 6 + 9.2 + 11.75 = 46.95,
            // and SF-X 3 + 4.6 + 2.35 = 9.95.
            assertEquals(expected[1], tree.getCostDetails().stream().map(SubElementCostDTO::getStdCost)
                    .reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        }
    }

    @Test
    void previousCostIsTheRecordInForce() throws Exception {
        AiCostSeed.rollTwoLevel();
        // FG-A has four versions in the accounting type (160 in all, the first with an effective
        // result of 35); the one in force holds 22 + 22.
        CostDriverAnalysisDTO analysis = this.<CostDriverAnalysisDTO>ok("analyzeCostDriver", "[10,{\"materialId\":41}]");
        // The previous total of 44 is the version in force, not the sum of all four versions (160)
        // and not the older effective result (35).
        assertEquals("物料成本信息 44 46.95", analysis.getDataSource() + " " + analysis.getPreviousTotalCost() + " "
                + analysis.getCurrentTotalCost());
        // Fluctuation reads the same record in force, so each sub-element's previous cost is 22.
        List<CostFluctuationDTO> list = this.<List<CostFluctuationDTO>>ok("analyzeCostFluctuation", "[10,[{\"materialId\":41}]]");
        assertEquals(Arrays.asList("Labour 22", "Material 22"),
                list.stream().map(f -> f.getSubElementName() + " " + f.getPrevCost()).collect(Collectors.toList()));
    }

    /**
     * Fails with the error code and message when the status is false, otherwise returns the data.
     * The cast to T is unchecked, so a wrong type only shows up as a ClassCastException where the
     * value is used.
     */
    private <T> T ok(String method, String args) throws Exception {
        CustomApiResult<T> result = AiCostSeed.call("macc.cad.AiCalcService." + method, args);
        assertTrue(result.isStatus(), result.getErrorCode() + " " + result.getMessage());
        return result.getData();
    }

    /**
     * Asserts that the call failed and returns the whole result, so the caller can check the error
     * code.
     */
    private static CustomApiResult<?> fail(String method, String args) throws Exception {
        CustomApiResult<?> result = AiCostSeed.call("macc.cad.AiCalcService." + method, args);
        assertFalse(result.isStatus());
        return result;
    }

    /**
     * Joins sub-element, sub-material, cost and operation with "/"; unset fields print as null.
     */
    private static List<String> lines(List<SubElementCostDTO> details) {
        return details.stream().map(d -> d.getSubElementName() + "/" + d.getSubMaterialName() + "/" + d.getStdCost() + "/"
                + d.getOperationNo()).collect(Collectors.toList());
    }

    /**
     * Joins sub-element, driver type, change amount and change rate with spaces, in the service's
     * order.
     */
    private static List<String> drivers(CostDriverAnalysisDTO analysis) {
        return analysis.getDrivers().stream().map((CostDriverDTO d) -> d.getSubElementName() + " " + d.getDriverType() + " "
                + d.getChangeAmount() + " " + d.getChangeRate()).collect(Collectors.toList());
    }
}
