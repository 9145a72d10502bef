/*
 * Spring Security user carrying extra profile data: a numeric id, nick name, mobile, avatar,
 * tenant number, the UserSource it belongs to and a free-form map of infos. The two constructors
 * differ only in whether a tenant number is given; username, password, account flags and
 * authorities go to the User superclass. The extra fields have getters only, so they are fixed
 * after construction.
 */
package im.shs.tick.security.service;

import im.shs.tick.security.common.UserSource;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * equals and hashCode inherited from User compare the username only, so two instances with the
 * same username but different tenants or ids count as equal.
 */
public class TickUser extends User {

    private Integer id;
    private String nickName;
    private String mobile;
    private String avatar;
    private String tenantNo;
    private UserSource source;
    /**
     * Stored as the reference passed in, and getInfos hands out that same map.
     */
    private Map<String, Object> infos;

    /**
     * Tenant-less constructor: tenantNo stays null, so getTenantNo returns null for users built
     * this way.
     */
    public TickUser(Integer id, String username, String mobile, String nickName, String avatar, UserSource source,
            Map<String, Object> infos, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        this.id = id;
        this.mobile = mobile;
        this.nickName = nickName;
        this.avatar = avatar;
        this.source = source;
        this.infos = infos;
    }

    /**
     * Same as the other constructor but also stores tenantNo, which sits between avatar and source
     * in the argument list.
     */
    public TickUser(Integer id, String username, String mobile, String nickName, String avatar, String tenantNo,
            UserSource source, Map<String, Object> infos, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        this.id = id;
        this.mobile = mobile;
        this.nickName = nickName;
        this.avatar = avatar;
        this.tenantNo = tenantNo;
        this.source = source;
        this.infos = infos;
    }

    public Integer getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public UserSource getSource() {
        return source;
    }

    public Map<String, Object> getInfos() {
        return infos;
    }

}
