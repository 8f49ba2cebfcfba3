/*
 * Tests the Excel exports, which write .xlsx files into the file service's root and answer a JSON
 * string holding a download address and file name, or an error. A JUnit temporary folder serves as
 * that root for each test, so written files can be found and counted. The workbook helper reads a
 * file back with POI into sheet names mapped to rows of "|"-joined cells, so sheets, headers and
 * rows are checked as plain strings. The last test rolls a real two-level BOM and checks both
 * exports against the roll's costs.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The exports write .xlsx files into the file service (a temporary folder here) and answer
 * their download address; the workbooks are read back with POI. Seed j38-aicost.json: rolling task
 * 5100 rolled P1 and P2, C2 failed under check task 5001.
 */
class ExcelExportServiceImplTest {

    /**
     * Target prefix; the method name is appended per call.
     */
    private static final String SERVICE = "kd.macc.cad.mservice.ai.ExcelExportServiceImpl.";

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards.
     */
    @TempDir
    Path files;

    @BeforeEach
    void seed() throws Exception {
        AiCostSeed.load();
        // Points the file service root at the temporary folder for this test.
        System.setProperty("kd.fileservice.root", files.toString());
    }

    @AfterEach
    void restore() {
        // Clearing the property keeps the temporary root from reaching other tests.
        System.clearProperty("kd.fileservice.root");
    }

    @Test
    void rollingResultSuccessThroughTheHostCall() throws Exception {
        // Task ids come as one comma-separated string: "x" is skipped and 5100 kept.
        Map<String, List<String>> book = workbook(export("exportRollingResult", "[\"5100, x\",10,\"SUCCESS\"]"));
        // The materials the task rolled (matstatus 1), own-level and rolled-up lines, not C2.
        assertEquals(Arrays.asList("卷算成功明细"), new ArrayList<>(book.keySet()));
        List<String> rows = book.get("卷算成功明细");
        assertEquals("产品编码|产品名称|辅助属性|子要素编码|子要素名称|工序号|工序活动|物料/资源编码|物料/资源|用量|单价|标准成本", rows.get(0));
        // Rolled-up material lines have no operation, resource, quantity or price; POI shows
        // numeric cells as doubles, hence 18.0.
        assertEquals(Arrays.asList(
                "P1|产品1||SE01|直接材料|||||||18.0", "P1|产品1||SE02|直接人工|0010||R01|机加工|1.0|6.0|6.0",
                "P2|产品2|颜色:红|SE01|直接材料|||||||15.0", "P2|产品2|颜色:红|SE02|直接人工|0010||R01|机加工|1.0|4.0|4.0"),
                rows.subList(1, rows.size()));
    }

    @Test
    void rollingResultFailSheetsByErrorKind() throws Exception {
        // The status is matched regardless of case, so "fail" selects the failure sheets.
        Map<String, List<String>> book = workbook(export("exportRollingResult", "[\"5100\",10,\"fail\"]"));
        // Summary first, then one sheet per material code and per route code (named after the
        // check item), then the other errors; the passed -16 is not there.
        assertEquals(Arrays.asList("失败产品汇总", "按取价规则未找到有效的物料标准价目表", "工艺路线资源未维护或未设置自制资源标准费率价目表", "其他错误"),
                new ArrayList<>(book.keySet()));
        // The summary lists each failed material once, with an empty aux property column.
        assertEquals(Arrays.asList("物料编码|物料名称|辅助属性", "C2|组件2|"), book.get("失败产品汇总"));
        // Material parsed from the text, the finance department, the user the settings name.
        assertEquals("C2|组件2||物料“编码：C2；名称：组件2”未找到有效的物料标准价目表|维护价目表|财务部门|张三",
                book.get("按取价规则未找到有效的物料标准价目表").get(1));
        // Route code and name come from the message text; no responsible user is named for this
        // item, so the last column stays empty.
        assertEquals("P1|产品1|RT01|主线|物料“编码：P1；名称：产品1”工艺路线“编码：RT01；名称：主线”资源未设置费率||制造部门|",
                book.get("工艺路线资源未维护或未设置自制资源标准费率价目表").get(1));
        assertEquals("BOM结构存在循环|物料“编码：P1；名称：产品1”的BOM存在循环||制造部门|", book.get("其他错误").get(1));
    }

    @Test
    void noTaskIdsOrNothingToExportAnswerAnError() throws Exception {
        // Neither " x" nor "-3" yields a usable id, so the call answers an error and writes no
        // file.
        assertEquals("taskIds参数不能为空", error("exportRollingResult", "[\" x, -3 \",10,\"SUCCESS\"]"));
        assertEquals("无卷算成功的物料", error("exportRollingResult", "[\"5001\",10,\"SUCCESS\"]"));
        assertEquals("指定日期范围内无失败的物料", error("exportMaterialList", "[10,\"FAIL\",\"2025-04-01\",\"2025-04-30\"]"));
        assertEquals("指定物料无成本数据", error("exportMaterialCostDetail", "[10,[{\"materialId\":4}]]"));
        // None of the error answers wrote a file into the root.
        assertEquals(0, files.toFile().list().length);
    }

    @Test
    void materialListByDateRange() throws Exception {
        // Whole days: the successes of 03-10; the failures of 03-10..03-12 (C2, and C1 of 03-12
        // whose warning lands among the other errors).
        Map<String, List<String>> success = workbook(export("exportMaterialList", "[10,\"SUCCESS\",\"2025-03-10\",\"2025-03-10\"]"));
        // A header plus four rows of the seeded day.
        assertEquals(5, success.get("成功物料明细").size());
        Map<String, List<String>> fail = workbook(export("exportMaterialList", "[10,\"FAIL\",\"2025-03-10\",\"2025-03-12\"]"));
        // Failures are listed in date order: C2 before C1.
        assertEquals(Arrays.asList("物料编码|物料名称|辅助属性", "C2|组件2|", "C1|组件1|"), fail.get("失败产品汇总"));
        // The custom warning has no material columns and the unknown department.
        assertEquals("自定义检查|自定义检查有警告。||未知|", fail.get("其他错误").get(3));
    }

    @Test
    void materialCostDetailOfTheGivenMaterials() throws Exception {
        Map<String, List<String>> book = workbook(export("exportMaterialCostDetail",
                "[10,[{\"materialId\":2,\"materialAuxPropId\":501},{\"materialId\":3}]]"));
        // C1 has no simulation result: only P2's lines.
        assertEquals(Arrays.asList("P2|产品2|颜色:红|SE01|直接材料|||||||15.0", "P2|产品2|颜色:红|SE02|直接人工|0010||R01|机加工|1.0|4.0|4.0"),
                book.get("产品标准成本综合表").subList(1, 3));
        // A header plus P2's two lines; material 3 adds nothing.
        assertEquals(3, book.get("产品标准成本综合表").size());
        // P2 is asked for with aux property 502: its lines of 501 (asked for P1) stay out.
        book = workbook(export("exportMaterialCostDetail",
                "[10,[{\"materialId\":1,\"materialAuxPropId\":501},{\"materialId\":2,\"materialAuxPropId\":502}]]"));
        // P1's lines still appear although it was asked for with aux property 501.
        assertEquals(Arrays.asList("P1|产品1||SE01|直接材料|||||||18.0", "P1|产品1||SE02|直接人工|0010||R01|机加工|1.0|6.0|6.0"),
                book.get("产品标准成本综合表").subList(1, book.get("产品标准成本综合表").size()));
    }

    @Test
    void rollingResultOfARealRun() throws Exception {
        // The roll's answer carries the task id the exports filter on.
        String taskId = AiCostSeed.rollTwoLevel().getString("taskId");
        Map<String, List<String>> fail = workbook(export("exportRollingResult", "[\"" + taskId + "\",10,\"FAIL\"]"));
        // The material and the route are read from the engine's messages.
        assertTrue(fail.get("按取价规则未找到有效的物料标准价目表").get(1).startsWith("RM-3|Paint||"));
        assertTrue(fail.get("工艺路线资源未维护或未设置自制资源标准费率价目表").get(1).startsWith("FG-C|Coated frame|RT-C|Coating line|"));
        // The success sheet's lines of each product add up to its standard cost.
        Map<String, BigDecimal> totals = new TreeMap<>();
        // Rows 1 to 8 are the data rows, skipping the header; the roll is expected to give exactly
        // eight lines.
        for (String row : workbook(export("exportRollingResult", "[\"" + taskId + "\",10,\"SUCCESS\"]")).get("卷算成功明细").subList(1, 9)) {
            String[] cells = row.split("\\|");
            // Column 0 is the product code and column 11 the standard cost; TreeMap sorts the
            // codes for the string comparison.
            totals.merge(cells[0], new BigDecimal(cells[11]), BigDecimal::add);
        }
        assertEquals("{FG-A=46.95, SF-X=9.95}", totals.toString());
    }

    private static JSONObject export(String method, String args) throws Exception {
        // The export answers a JSON string; a success carries downloadUrl and fileName.
        JSONObject result = JSON.parseObject(AiCostSeed.<String>call(SERVICE + method, args));
        assertTrue(result.containsKey("downloadUrl"), result.toJSONString());
        return result;
    }

    private static String error(String method, String args) throws Exception {
        // A refused export carries its message under "error".
        return JSON.parseObject(AiCostSeed.<String>call(SERVICE + method, args)).getString("error");
    }

    /** Sheet name to rows, cells joined by "|". */
    private Map<String, List<String>> workbook(JSONObject result) throws Exception {
        // downloadUrl is a file URI inside the file service root.
        File file = new File(new URI(result.getString("downloadUrl")));
        // The file must lie under the temporary root and carry the file name given in the answer.
        assertTrue(file.toPath().startsWith(files) && file.getName().equals(result.getString("fileName")), file.toString());
        // LinkedHashMap keeps the workbook's sheet order for the sheet-name assertions.
        Map<String, List<String>> sheets = new LinkedHashMap<>();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            for (Sheet sheet : workbook) {
                List<String> rows = new ArrayList<>();
                for (Row row : sheet) {
                    StringBuilder text = new StringBuilder();
                    // getLastCellNum is one past the last cell, so every column is visited;
                    // missing cells print empty to keep columns aligned.
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        text.append(i > 0 ? "|" : "").append(cell == null ? "" : cell.toString());
                    }
                    rows.add(text.toString());
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }
}
