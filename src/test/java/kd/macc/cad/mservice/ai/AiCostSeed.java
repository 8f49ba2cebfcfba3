/*
 * Shared setup for the AI tests. It resets MemoryStore and loads seed JSON from the test
 * resources, calls registry targets with a JSON argument array, and captures standard error around
 * a call. rollTwoLevel loads two seeds in turn, then runs identifyMaterials and only afterwards
 * executeRolling for the same cost type, returning the roll's data object.
 */
package kd.macc.cad.mservice.ai;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Start;
import kd.bos.store.MemoryStore;

/**
 * The seed of the AI report, query and export tests (two cost types, check results
 * of three check tasks, the AI material list, material costs, simulation and effective results)
 * and the host's call.
 */
final class AiCostSeed {

    private AiCostSeed() {
    }

    static void load() throws Exception {
        // Clearing first makes the seed replace, rather than merge with, rows left by an earlier
        // test.
        MemoryStore.clear();
        MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/j38-aicost.json")), StandardCharsets.UTF_8));
    }

    /**
     * The two-level BOM of j40-ai-twolevel.json (on j32-ai-rolling.json) listed and rolled through the
     * registry: FG-A and SF-X pass, FG-B (RM-3 without price) and FG-C (coating without rate) fail.
     * The data of the answer.
     */
    static JSONObject rollTwoLevel() throws Exception {
        MemoryStore.clear();
        for (String seed : new String[]{"j32-ai-rolling.json", "j40-ai-twolevel.json"}) {
            // Each seed file is read as UTF-8 and loaded on top of the rows already in the store.
            MemoryStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/" + seed)), StandardCharsets.UTF_8));
        }
        call("macc.cad.AiCalcService.identifyMaterials", "[{\"costTypeId\":10,\"bomDays\":3650,\"mftDays\":3650}]");
        // JSON.toJSON turns the result into a JSONObject so its data, such as taskId, can be read
        // by key.
        return ((JSONObject) JSON.toJSON(call("macc.cad.AiCalcService.executeRolling", "[{\"costTypeId\":10,\"materials\":"
                + "[{\"materialId\":41},{\"materialId\":42},{\"materialId\":46},{\"materialId\":47}]}]"))).getJSONObject("data");
    }

    /** The host's call of the target with the JSON arguments. */
    @SuppressWarnings("unchecked")
    static <T> T call(String target, String args) throws Exception {
        // The arguments are parsed as a JSON array and passed positionally; the cast is unchecked,
        // so the caller's expected type is not verified here.
        return (T) Start.call(target, JSON.parseArray(args));
    }

    /** What the call writes to standard error (where the logger writes warnings and errors). */
    static String stderrOf(Callable<?> call) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make everything written during the call land in the buffer and
        // decode intact, including Chinese text.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            call.call();
        } finally {
            // Restored in finally so a throwing call never leaves standard error redirected for
            // later tests.
            System.setErr(err);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
