package com.pelnobex.councilm.object;

import java.util.ArrayList;

/**
 * A flow offered at startup for the current profile: the native component it belongs to (e.g.
 * "BINS", "SCHOOLS"), the menu text and prompt shown to the user, and its services.
 */
public class StartupFlow {

    private final String flowId;
    private final String nativeComponent;
    private final String menuDescription;
    private final String stepPrompt;
    private final ArrayList<FlowService> flowServices;

    public StartupFlow(String flowId, String nativeComponent, String menuDescription, String stepPrompt,
                       ArrayList<FlowService> flowServices) {
        this.flowId = flowId;
        this.nativeComponent = nativeComponent == null ? "" : nativeComponent;
        this.menuDescription = menuDescription;
        this.stepPrompt = stepPrompt;
        this.flowServices = flowServices == null ? new ArrayList<FlowService>() : flowServices;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getNativeComponent() {
        return nativeComponent;
    }

    public String getMenuDescription() {
        return menuDescription;
    }

    public String getStepPrompt() {
        return stepPrompt;
    }

    public ArrayList<FlowService> getFlowServices() {
        return flowServices;
    }
}
