/*
 * Ranks GM permission levels by declaration order, so Auth.lessThan(Admin) is true and
 * Admin.lessThan(Auth) is false.
 */
package com.gallenia.serverex.gmbase;

public enum AuthLevel {
    /** 无权限 */
    NoAuth,
    /** 继承于上一级别 */
    Inherit,
    /** 普通权限 */
    Auth,
    /** 管理员权限 */
    Admin;

    public boolean lessThan(AuthLevel authLevel) {
        return ordinal() < authLevel.ordinal();
    }
}
