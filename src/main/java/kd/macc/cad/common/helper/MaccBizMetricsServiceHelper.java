/*
 * Writes one info line for each finished job to this class's log, with the app number, entity,
 * business entity, time, cost in milliseconds and labels. Nothing is stored or returned.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business metrics of finished jobs (which app, on which bill, when, with what labels and how
 * long it took), written to the metrics log.
 */
public class MaccBizMetricsServiceHelper {

    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    private MaccBizMetricsServiceHelper() {
    }

    /** Writes one metric line. */
    public static void record(String appNum, String entity, String bizEntity, Date time, Map<String, String> labels, long cost) {
        // The placeholders are filled in order, and labels print through the map's own text form.
        logger.info("bizmetrics app={} entity={} bizentity={} time={} cost={}ms labels={}", appNum, entity, bizEntity, time, cost, labels);
    }
}
