/*
 * Manages GM administrator accounts and console charsets as commands. Two static concurrent maps
 * hold the shared state: accountMap holds every account that can log in, and fixedAccountMap holds
 * only those added through addFixedAccount. login checks accountMap and stores the account and
 * auth level in the current GmSession, which later commands read back. The temporary-account
 * commands act only when the session account is literally admin. The charset commands set either
 * the TelnetServer-wide default or a per-session value under GmSession.CHARSET_KEY.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.gmbase.AuthLevel;
import com.gallenia.serverex.gmbase.Gm;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Module;
import com.gallenia.serverex.gmbase.annotation.Param;
import com.gallenia.serverex.gmbase.server.TelnetServer;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Module(showInClient = false, comment = "管理员账号管理")
public class Admin {
	
    /**
     * Filled only by addFixedAccount; removeTempAccount refuses to delete these accounts and
     * showTempAccount leaves them out.
     */
    private static final Map<String, String> fixedAccountMap = new ConcurrentHashMap<>();
    /**
     * Temporary accounts live only here, so a temporary account is any key that is absent from
     * fixedAccountMap.
     */
    private static final Map<String, String> accountMap = new ConcurrentHashMap<>();
    
	/**
	 * Writes both maps so the account can log in and is protected from removal; adding the same
	 * account again overwrites its password in both maps.
	 */
	public static void addFixedAccount(String account, String pwd) {
		fixedAccountMap.put(account, pwd);
		accountMap.put(account, pwd);
	}

    @Cmd(autoTransaction = false, authlevel = AuthLevel.NoAuth, comment = "管理员登陆")
    public Object login(@Param(name = "account", comment = "管理员账号") String account, @Param(name = "pwd", comment = "密码") String pwd) {
        // In test mode, login returns an error and leaves the session untouched.
        if (Gm.isTest()) {
            return GmCmdResult.error("测试阶段，无需登录");
        }
        String truePwd = accountMap.get(account);
        if (truePwd == null) {
            return GmCmdResult.error("账号不存在...");
        }
        if (!truePwd.equals(pwd)) {
            return GmCmdResult.error("密码错误");
        }
        // Only the account named exactly admin gets Admin level; every other account gets Auth, so
        // a temporary account such as user1 cannot manage accounts.
        AuthLevel authLevel = "admin".equals(account) ? AuthLevel.Admin : AuthLevel.Auth;
        GmSession.current().setAuthLevel(authLevel);
        GmSession.current().setGmAccount(account);
        return "登陆成功, account = " + GmSession.current().getGmAccount();
    }

    @Cmd(autoTransaction = false, authlevel = AuthLevel.Auth, comment = "管理员登出")
    public Object logout() {
        String account = GmSession.current().getGmAccount();
        // Resetting the level to Inherit and clearing the account makes the admin name checks fail
        // afterwards.
        GmSession.current().setAuthLevel(AuthLevel.Inherit);
        GmSession.current().setGmAccount(null);
        return "登出成功, account = " + account;
    }

    @Cmd(autoTransaction = false, authlevel = AuthLevel.Auth, comment = "当前登录的账号")
    public Object show() {
        return GmSession.current().getGmAccount();
    }

    @Cmd(autoTransaction = false, authlevel = AuthLevel.Admin, comment = "添加临时账号")
    public Object addTempAccount(@Param(name = "account", comment = "账号") String account, @Param(name = "pwd", comment = "密码") String pwd) {
        // Besides the Admin authlevel, the session account itself must be admin.
        if (!"admin".equals(GmSession.current().getGmAccount())) {
            return GmCmdResult.error("只有admin有此权限");
        }
        if (account.isEmpty() || pwd.isEmpty()) {
            return GmCmdResult.error("账号,密码都不能为空");
        }
        // Refusing existing keys stops a temporary account from overwriting a fixed account's
        // password.
        if (accountMap.containsKey(account)) {
            return GmCmdResult.error("账号已存在");
        }
        accountMap.put(account, pwd);
        return "账号创建成功, account = " + account;
    }

    @Cmd(autoTransaction = false, authlevel = AuthLevel.Admin, comment = "删除临时账号")
    public Object removeTempAccount(@Param(name = "account", comment = "账号") String account) {
        if (!"admin".equals(GmSession.current().getGmAccount())) {
            return GmCmdResult.error("只有admin有此权限");
        }
        // Fixed accounts are refused here; an unknown account passes this check, and the command
        // still reports success.
        if (fixedAccountMap.containsKey(account)) {
            return GmCmdResult.error("不是临时账号");
        }
        accountMap.remove(account);
        return "删除成功, account = " + account;
    }

    @Cmd(autoTransaction = false, authlevel = AuthLevel.Admin, comment = "查看临时账号")
    public Object showTempAccount() {
        if (!"admin".equals(GmSession.current().getGmAccount())) {
            return GmCmdResult.error("只有admin有此权限");
        }
        // Builds a fresh set, so the result is a snapshot of accountMap minus the fixed accounts.
        Set<String> temp = new HashSet<>();
        accountMap.keySet().forEach(account -> {
            if (!fixedAccountMap.containsKey(account)) {
                temp.add(account);
            }
        });
        return temp;
    }
    
    @Cmd(autoTransaction = false, authlevel = AuthLevel.Admin, 
    		comment = "Set the CODEC_FACTORY CHARSET for Telnet console\r\n" +
    				"设置默认的GM控制台编码方式" )
    public Object setGlobalCharset(
    		@Param(name = "charset", comment = "编码方式：如GBK,UTF-8 ...")
    		String charsetName) {
    	// Charset.forName throws on an unknown name before the default is changed, so bad input
    	// leaves the global charset as it was.
    	Charset charset = Charset.forName(charsetName);
    	Charset old = TelnetServer.getDefaultCharset();
    	TelnetServer.setDefaultCharset(charset);
    	return old.name() + " --> " + charset.name();
    }
    
    @Cmd(autoTransaction = false, authlevel = AuthLevel.NoAuth, 
    		comment = "Set myself CHARSET for Telnet console\r\n" +
    				"设置自己的GM控制台编码方式" )
    public Object setSelfCharset(
    		@Param(name = "charset", comment = "编码方式：如GBK,UTF-8 ...")
    		String charsetName
    		) {
    	Charset charset = Charset.forName(charsetName);
    	// The value returned by setData is used as the previous charset; null prints as empty,
    	// giving for example " --> UTF-8".
    	Charset old = (Charset) GmSession.current().setData(GmSession.CHARSET_KEY, charset);
    	return (old == null ? "" : old.name()) + " --> " + charset.name();
    }
    
    @Cmd(autoTransaction = false, authlevel = AuthLevel.NoAuth, 
    		comment = "Show CHARSET\r\n" +
    				"显示当前的编码方式" )
    public Object showCharset() {
		Charset defaultCharset = TelnetServer.getDefaultCharset();
		// A session with no charset of its own prints a dash, for example "Global_Charset = UTF-8,
		// Self_Charset = -".
		Charset selfCharset = GmSession.current().getData(GmSession.CHARSET_KEY);
		return "Global_Charset = " + defaultCharset.name() + 
		",    Self_Charset = "  + (selfCharset == null ? "-" : selfCharset.name());
    }
}
