/*
 * Writes the context's add and delete counts as strings into the context's own response map, adds
 * a confirm message when a report exists and is flagged with an error, and returns that same map.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * <p>
 * Title: 构建结果
 * </p>
 */
public class MfgFeeResultBuilder {
	private MfgFeeContext mfgFeeContext;

	public MfgFeeResultBuilder(MfgFeeContext mfgFeeContext) {
		this.mfgFeeContext = mfgFeeContext;
	}

	public Map<String, String> buildResult() {
		int addNum = mfgFeeContext.getAddNum();
		int deleteNum = mfgFeeContext.getDeleteNum();
		
		Map<String, String> responseInfo = mfgFeeContext.getResponseInfo();
		responseInfo.put("deleteQty",String.valueOf(deleteNum));
		// A zero or negative add count is reported as "0".
		if (addNum > 0) {
			responseInfo.put("successQty", String.valueOf(addNum));
		} else {
			responseInfo.put("successQty", "0");
		}

		if (mfgFeeContext.getReport() != null && mfgFeeContext.getReport().getError()) {
			MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
					"MfgFeeResultBuilder_0", "macc-cad-mservice", new Object[0]), responseInfo);
		}

		return responseInfo;
	}
}
