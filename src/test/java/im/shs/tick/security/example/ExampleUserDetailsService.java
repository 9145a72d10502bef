/*
 * Holds five users built once in the constructor and answers each lookup by filtering them on
 * source, on tenant when one is given, and on one field, through find. The social lookup first
 * exchanges the code for an openid with SocialSignInStandIn. The role switch replaces the found
 * user's authorities with the department's. Each miss, and each unknown department, ends in
 * UsernameNotFoundException.
 */
package im.shs.tick.security.example;

import im.shs.tick.security.common.SocialType;
import im.shs.tick.security.common.UserSource;
import im.shs.tick.security.service.TickUser;
import im.shs.tick.security.service.UserDetailsService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * The caller's part of the user lookups, over a few users kept in memory; each user's password is
 * 123456. Without a tenant the first user that matches is found. Every lookup answers a copy, since
 * an authentication erases the password of the user that it returns.
 */
@Service
public class ExampleUserDetailsService implements UserDetailsService {

    /**
     * Only departments 10 and 20 exist, each with one authority; switchUserRole refuses any other
     * deptId before it looks up the user.
     */
    private static final Map<Integer, String> DEPT_AUTHORITIES = Map.of(10, "ROLE_SALES", 20, "ROLE_FINANCE");

    /**
     * Admin and bob each exist in t1 and in t2 with the same mobile, and t1 comes first, so a
     * lookup without a tenant finds ids 1 and 2. Carol is locked.
     */
    private final List<TickUser> users;

    private final SocialSignInStandIn socialSignIn;

    public ExampleUserDetailsService(PasswordEncoder passwordEncoder, SocialSignInStandIn socialSignIn) {
        // Encoded once, so every user holds the same hash.
        String password = passwordEncoder.encode("123456");
        this.users = List.of(
                user(1, "admin", "13800000001", "t1", UserSource.ADMIN, password, true, "ROLE_ADMIN"),
                user(2, "bob", "13800000002", "t1", UserSource.MEMBER, password, true, "ROLE_MEMBER"),
                user(3, "admin", "13800000001", "t2", UserSource.ADMIN, password, true, "ROLE_ADMIN"),
                user(4, "bob", "13800000002", "t2", UserSource.MEMBER, password, true, "ROLE_MEMBER"),
                user(5, "carol", "13800000005", "t1", UserSource.MEMBER, password, false, "ROLE_MEMBER"));
        this.socialSignIn = socialSignIn;
    }

    @Override
    public UserDetails loadByUserName(String tenantNo, UserSource source, String username) {
        // Matches only within the source: username admin with source MEMBER finds nothing, since
        // both admins are ADMIN.
        return find(tenantNo, source, user -> user.getUsername().equals(username));
    }

    @Override
    public UserDetails loadByUserName(UserSource source, String username) {
        return loadByUserName(null, source, username);
    }

    @Override
    public UserDetails loadByMobile(String tenantNo, UserSource source, String mobile) {
        return find(tenantNo, source, user -> user.getMobile().equals(mobile));
    }

    @Override
    public UserDetails loadByMobile(UserSource source, String mobile) {
        return loadByMobile(null, source, mobile);
    }

    /**
     * Finds the user whose infos bind the openid that the platform gives for the code.
     */
    @Override
    public UserDetails loadBySocial(String tenantNo, UserSource source, SocialType type, String code) {
        String openId = socialSignIn.openId(type, code);
        // A null type matches no user. For WECHAT and code wx-bob the openid is wx-bob, which
        // finds bob id 2 without a tenant and id 4 with t2.
        return find(tenantNo, source, user -> type != null && openId.equals(user.getInfos().get(type.name())));
    }

    @Override
    public UserDetails loadBySocial(UserSource source, SocialType type, String code) {
        return loadBySocial(null, source, type, code);
    }

    /**
     * Gives the user the authorities of the department asked for, and the deptId in its infos.
     */
    @Override
    public UserDetails switchUserRole(String tenantNo, UserSource source, Integer userId, Integer deptId) {
        // Checked first, so an unknown department is refused even for an existing user.
        if (!DEPT_AUTHORITIES.containsKey(deptId)) {
            throw new UsernameNotFoundException("no department " + deptId);
        }
        TickUser user = find(tenantNo, source, candidate -> candidate.getId().equals(userId));
        // A new HashMap, so the put leaves the map the stored user was built with as it was.
        Map<String, Object> infos = new HashMap<>(user.getInfos());
        infos.put("deptId", deptId);
        // The department's authority replaces the user's own: admin with deptId 20 keeps no
        // ROLE_ADMIN and holds only ROLE_FINANCE.
        return copy(user, infos, AuthorityUtils.createAuthorityList(DEPT_AUTHORITIES.get(deptId)));
    }

    @Override
    public UserDetails switchUserRole(UserSource source, Integer userId, Integer deptId) {
        return switchUserRole(null, source, userId, deptId);
    }

    private TickUser find(String tenantNo, UserSource source, Predicate<TickUser> match) {
        // Source is compared by enum identity, and a null tenant accepts any tenant. findFirst
        // keeps list order, so tenant t2 with bob gives id 4 while no tenant gives id 2.
        return users.stream()
                .filter(user -> user.getSource() == source && (tenantNo == null || tenantNo.equals(user.getTenantNo())))
                .filter(match).findFirst()
                .map(user -> copy(user, user.getInfos(), user.getAuthorities()))
                .orElseThrow(() -> new UsernameNotFoundException("no such user"));
    }

    private static TickUser user(Integer id, String username, String mobile, String tenantNo, UserSource source,
            String password, boolean accountNonLocked, String authority) {
        // The nick name repeats the username, the avatar is null, and only the lock flag differs
        // between users. The WECHAT openid is wx- plus the username, so both tenants' twins share
        // it.
        return new TickUser(id, username, mobile, username, null, tenantNo, source,
                Map.of(SocialType.WECHAT.name(), "wx-" + username), password, true, true, true,
                accountNonLocked, AuthorityUtils.createAuthorityList(authority));
    }

    private static TickUser copy(TickUser user, Map<String, Object> infos,
            Collection<? extends GrantedAuthority> authorities) {
        // Keeps every field of the user but infos and authorities, which the caller chooses.
        return new TickUser(user.getId(), user.getUsername(), user.getMobile(), user.getNickName(), user.getAvatar(),
                user.getTenantNo(), user.getSource(), infos, user.getPassword(), user.isEnabled(),
                user.isAccountNonExpired(), user.isCredentialsNonExpired(), user.isAccountNonLocked(), authorities);
    }

}
