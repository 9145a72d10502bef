package im.shs.tick.security.common;

import cn.hutool.core.util.EnumUtil;

/**
 * Where a user account lives: back-office users or app members.
 */
public enum UserSource {

    ADMIN,
    MEMBER;

    /**
     * The constant of that name, case ignored; null for an unknown name, so that the lookups find
     * no user.
     */
    public static UserSource getSource(String name) {
        return EnumUtil.getBy(UserSource.class, source -> source.name().equalsIgnoreCase(name));
    }

}
