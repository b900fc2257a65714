// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the answer to an authentication challenge.
package com.esri.arcgisruntime.security;

public final class AuthenticationChallengeResponse {
    public enum Action { CONTINUE_WITH_CREDENTIAL, CANCEL }

    private final Action action;
    private final Object parameter;

    public AuthenticationChallengeResponse(Action action, Object parameter) {
        this.action = action;
        this.parameter = parameter;
    }

    public Action getAction() {
        return action;
    }

    public Object getParameter() {
        return parameter;
    }
}
