/*
 * Keeps per-thread GM session state in a ThreadLocal: role id, auth level, GM account and a lazily
 * created key-value map. init creates the state, current reads it and destroy clears it, so a
 * handling thread calls init before use and destroy afterwards.
 */
package com.gallenia.serverex.gmbase;

import java.util.HashMap;
import java.util.Map;

public class GmSession {
	public static final String CHARSET_KEY = "charset";
	private static ThreadLocal<GmSession> current = new ThreadLocal<>();

	private long roleId;
	private AuthLevel authLevel = AuthLevel.Inherit;
	private String gmAccount;

	private Map<String, Object> dataMap;

	public static void init() {
		current.set(new GmSession());
	}

	/**
	 * Returns null on a thread where init has not run or destroy already ran.
	 */
	public static GmSession current() {
		return current.get();
	}

	public static void destroy() {
		current.remove();
	}

	/**
	 * A roleId of 0 means no role is set, so this throws GmException, while tryGetRoleid returns
	 * the 0.
	 */
	public long getRoleId() {
		if (roleId == 0)
		    throw new GmException("请先使用GM命令role login xxx登陆GM");
		return roleId;
	}

	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}

	public long tryGetRoleid() {
		return roleId;
	}

	public AuthLevel getAuthLevel() {
		return authLevel;
	}

	public void setAuthLevel(AuthLevel authLevel) {
		this.authLevel = authLevel;
	}

	public String getGmAccount() {
		return gmAccount;
	}

	public void setGmAccount(String gmAccount) {
		this.gmAccount = gmAccount;
	}

	/**
	 * The cast is unchecked, so a wrong type shows up as ClassCastException at the caller's
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData(String key) {
		Object v = dataMap == null ? null : dataMap.get(key);
		return (T) v;
	}

	/**
	 * A null value removes the key. Either way the previous value, or null, is returned.
	 */
	public <T> Object setData(String key, T value) {
		if (dataMap == null) {
			dataMap = new HashMap<>();
		}
		return value == null ? dataMap.remove(key) : dataMap.put(key, value);
	}

}
