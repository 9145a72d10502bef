/*
 * Handles the OAuth2 grant type named by GrantType.MOBILE_SMS, logging a user in by mobile number
 * and SMS code. The request parameters are validated, packed into a MobileSmsAuthenticationToken
 * and authenticated by the AuthenticationManager, whose result is paired with the client's
 * OAuth2Request for AbstractTokenGranter to turn into an access token. The constructor's
 * tenantEnabled flag decides whether tenantNo is required and carried in the token.
 */
package im.shs.tick.security.mobile.sms;

import cn.hutool.core.util.StrUtil;

import im.shs.tick.security.common.GrantType;
import im.shs.tick.security.common.UserSource;

import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

public class MobileSmsTokenGranter extends AbstractTokenGranter {

    /**
     * Grant type string the base class matches against the incoming request; requests of any other
     * type are not handled here.
     */
    private static final String GRANT_TYPE = GrantType.MOBILE_SMS.toString();

    private final AuthenticationManager authenticationManager;

    /**
     * Auto-unboxed in the checks below, so a null value would fail with NullPointerException.
     */
    private final Boolean tenantEnabled;

    public MobileSmsTokenGranter(Boolean tenantEnabled, AuthenticationManager authenticationManager,
            AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
            OAuth2RequestFactory requestFactory) {
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
        this.tenantEnabled = tenantEnabled;
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest request) {
        // Mutable, order-keeping copy of the request parameters; unlike the password granter
        // nothing is removed, so smsCode also ends up in the token's details.
        Map<String, String> parameters = new LinkedHashMap<>(request.getRequestParameters());
        String tenantNo = parameters.get("tenantNo");
        String source = parameters.get("source");
        String mobile = parameters.get("mobile");
        String smsCode = parameters.get("smsCode");

        // Each required value must be non-blank; tenantNo is only demanded when tenancy is
        // enabled, and the first missing value decides the message.
        if (tenantEnabled && StrUtil.isBlank(tenantNo))
            throw new InvalidParameterException("missing parameter tenantNo");
        if (StrUtil.isBlank(source))
            throw new InvalidParameterException("missing parameter source");
        if (StrUtil.isBlank(mobile))
            throw new InvalidParameterException("missing parameter mobile");
        if (StrUtil.isBlank(smsCode))
            throw new InvalidParameterException("missing parameter smsCode");

        // The tenant-aware token replaces this one when tenancy is on; otherwise any tenantNo sent
        // is dropped.
        Authentication user = new MobileSmsAuthenticationToken(UserSource.getSource(source), mobile, smsCode);
        if (tenantEnabled)
            user = new MobileSmsAuthenticationToken(tenantNo, UserSource.getSource(source), mobile, smsCode);
        ((AbstractAuthenticationToken) user).setDetails(parameters);
        // Locked, disabled or expired accounts and a wrong code surface to the client as
        // invalid_grant rather than as a server error.
        try {
            user = authenticationManager.authenticate(user);
        } catch (AccountStatusException | BadCredentialsException e) {
            throw new InvalidGrantException(e.getMessage());
        }
        // Guards against a manager that returns null or an authentication not marked as
        // authenticated.
        if (user == null || !user.isAuthenticated()) {
            throw new InvalidGrantException("Could not authenticate mobile: " + mobile);
        }
        return new OAuth2Authentication(request.createOAuth2Request(client), user);
    }

}
