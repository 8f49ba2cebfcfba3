/*
 * Holds progress objects in one static concurrent map keyed by progress id, shared by every caller
 * in the same process. Writers put or replace an entry, readers fetch it, and clear removes it.
 * showError creates an entry on demand, so a failure reported before any set still reaches the
 * reader.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Progress of long-running jobs by progress id, kept in this process for the progress page to
 * read: the page puts a progress in, the job updates it step by step, and it is cleared or
 * marked with an error when the job ends.
 */
public class ProgressHelper {

    /**
     * Entries are removed only by clearProgressParam; nothing expires them.
     */
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>(16);

    private ProgressHelper() {
    }

    /** The progress kept under the id; null when there is none. */
    public static ProgressParamDto getProgressParam(String progressId) {
        return CadEmptyUtils.isEmpty(progressId) ? null : PROGRESS.get(progressId);
    }

    /** Keeps the progress under the id. */
    public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
        // Empty ids and null values are ignored silently, which also keeps nulls away from
        // ConcurrentHashMap, which rejects them.
        if (!CadEmptyUtils.isEmpty(progressId) && paramDto != null) {
            PROGRESS.put(progressId, paramDto);
        }
    }

    /** Drops the progress of the id. */
    public static void clearProgressParam(String progressId) {
        if (!CadEmptyUtils.isEmpty(progressId)) {
            PROGRESS.remove(progressId);
        }
    }

    /** Marks the progress of the id as failed with the message, starting one if there is none. */
    public static void showError(String progressId, String errorMsg) {
        if (CadEmptyUtils.isEmpty(progressId)) {
            return;
        }
        // computeIfAbsent makes the create-if-missing step atomic, so concurrent errors for one id
        // share one object, and the last message set wins.
        ProgressParamDto paramDto = PROGRESS.computeIfAbsent(progressId, id -> new ProgressParamDto());
        paramDto.setErrorMsg(errorMsg);
    }
}
