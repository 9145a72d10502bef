/*
 * Handles the OAuth2 grant type named by GrantType.MOBILE_PASSWORD: it reads tenant, source,
 * mobile and password from the token request, builds a MobilePasswordAuthenticationToken and
 * passes it to the AuthenticationManager. A successful result is wrapped with the client's
 * OAuth2Request into an OAuth2Authentication, from which AbstractTokenGranter issues the access
 * token. The tenantEnabled flag, fixed at construction, decides whether tenantNo is required and
 * which token constructor is used.
 */
package im.shs.tick.security.mobile.pwd;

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

public class MobilePasswordTokenGranter extends AbstractTokenGranter {

    /**
     * The base class compares this string with the request's grant type, so this granter answers
     * only requests of this type.
     */
    private static final String GRANT_TYPE = GrantType.MOBILE_PASSWORD.toString();

    private final AuthenticationManager authenticationManager;

    /**
     * Boxed flag that is auto-unboxed in the checks below, so it must not be null.
     */
    private final Boolean tenantEnabled;

    public MobilePasswordTokenGranter(Boolean tenantEnabled, AuthenticationManager authenticationManager,
            AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
            OAuth2RequestFactory requestFactory) {
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
        this.tenantEnabled = tenantEnabled;
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest request) {
        // Copies the request parameters into a mutable map, keeping their order, so entries can be
        // removed without touching the request itself.
        Map<String, String> parameters = new LinkedHashMap<>(request.getRequestParameters());
        String tenantNo = parameters.get("tenantNo");
        String source = parameters.get("source");
        String mobile = parameters.get("mobile");
        String password = parameters.get("password");
        // The password goes no further than the token's credentials: the details keep the rest.
        parameters.remove("password");

        // Blank means null, empty or only whitespace; each missing value fails before any
        // authentication work, and tenantNo is checked only when tenancy is on.
        if (tenantEnabled && StrUtil.isBlank(tenantNo))
            throw new InvalidParameterException("missing parameter tenantNo");
        if (StrUtil.isBlank(source))
            throw new InvalidParameterException("missing parameter source");
        if (StrUtil.isBlank(mobile))
            throw new InvalidParameterException("missing parameter mobile");
        if (StrUtil.isBlank(password))
            throw new InvalidParameterException("missing parameter password");

        // The tenant-less token is built first and replaced when tenancy is on, so with
        // tenantEnabled false a tenantNo parameter is ignored even if present.
        Authentication user = new MobilePasswordAuthenticationToken(UserSource.getSource(source), mobile, password);
        if (tenantEnabled)
            user = new MobilePasswordAuthenticationToken(tenantNo, UserSource.getSource(source), mobile, password);
        ((AbstractAuthenticationToken) user).setDetails(parameters);
        // Account status problems and bad credentials become InvalidGrantException, which the
        // OAuth2 endpoint reports as invalid_grant; other authentication exceptions propagate
        // unchanged.
        try {
            user = authenticationManager.authenticate(user);
        } catch (AccountStatusException | BadCredentialsException e) {
            throw new InvalidGrantException(e.getMessage());
        }
        // A manager that returns null or an unauthenticated result is also treated as a rejected
        // grant.
        if (user == null || !user.isAuthenticated()) {
            throw new InvalidGrantException("Could not authenticate mobile: " + mobile);
        }
        // The OAuth2 request is derived from the client details and the token request; the base
        // class then has the token services create the token from this.
        return new OAuth2Authentication(request.createOAuth2Request(client), user);
    }

}
