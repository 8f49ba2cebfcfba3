/*
 * Defines the contract for one step of resource-use collection: a step gets the shared context,
 * then is executed. A static factory builds the ordered list of steps for an app number.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.List;

public interface IResourceUseAction {

	void setContext(ResourceUseContext context);

	void execute();

	/**
	 * The "sca", "aca" and "pct" app numbers each get the same four actions in the same order. Any
	 * other value gets an empty list, and a null value throws NullPointerException at the switch.
	 */
	static List<IResourceUseAction> initialize(String appNum) {
		List<IResourceUseAction> resourceUseActions = new ArrayList<>(8);
		switch (appNum) {
		case "sca":
			// 生命周期顺序
			resourceUseActions.add(new ResourceUseReportAction());
			resourceUseActions.add(new ResourceConditionAction());
			resourceUseActions.add(new ResourceTransferAction());
			resourceUseActions.add(new ResourceDiffForConfigAction());
			break;
		case "aca":
			// 生命周期顺序
			resourceUseActions.add(new ResourceUseReportAction());
			resourceUseActions.add(new ResourceConditionAction());
			resourceUseActions.add(new ResourceTransferAction());
			resourceUseActions.add(new ResourceDiffForConfigAction());
			break;
		case "pct":
			resourceUseActions.add(new ResourceUseReportAction());
			resourceUseActions.add(new ResourceConditionAction());
			resourceUseActions.add(new ResourceTransferAction());
			resourceUseActions.add(new ResourceDiffForConfigAction());
			break;
		default:
			break;
		}
		return resourceUseActions;
	}
}
