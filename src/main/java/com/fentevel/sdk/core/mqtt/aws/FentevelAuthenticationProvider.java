/*
 * Supplies Cognito with a developer-authenticated identity. The identity id and token given at
 * construction are set at once and restored on every refresh, so Cognito always gets the same
 * pair.
 */
package com.fentevel.sdk.core.mqtt.aws;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

final class FentevelAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private static final String DEVELOPER_PROVIDER = "fentevel";

    private final String policyIdentityId;
    private final String policyToken;

    FentevelAuthenticationProvider(String identityId, String token, String identityPoolId,
                                  String region) {
        super(null, identityPoolId, Regions.fromName(region));
        this.policyIdentityId = identityId;
        this.policyToken = token;
        update(identityId, token);
    }

    @Override
    public String getProviderName() {
        return DEVELOPER_PROVIDER;
    }

    @Override
    public String refresh() {
        // Makes no network call: it reinstalls the stored pair and returns the stored token.
        update(policyIdentityId, policyToken);
        return policyToken;
    }

    @Override
    public String getIdentityId() {
        // Falls back to the constructor's id when the base class holds none.
        return identityId != null ? identityId : policyIdentityId;
    }
}
