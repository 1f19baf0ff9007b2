/*
 * Stand-in for the game server's own GM module (the host's code, not part of serverex): the two
 * role commands that serverex's texts name, over the "role" table of the game's stand-in. The
 * start command finds it by auto-scan (-Dgm.scan=game.gm).
 */
package game.gm;

import com.gallenia.serverex.gmbase.GmSession;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Csi;
import com.gallenia.serverex.gmbase.annotation.Module;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.util.LinkedHashMap;
import java.util.Map;

import xtable._Tables_;

@Csi
@Module(name = "role", comment = "角色")
public class RoleGm {

    @Cmd(autoTransaction = false, comment = "登陆角色")
    public Object login(@Param(name = "roleId", comment = "角色ID") long roleId) {
        GmSession.current().setRoleId(roleId);
        return "登陆成功, roleId = " + roleId;
    }

    @Cmd(comment = "给角色加钱")
    public Object addmoney(@Param(name = "roleId", comment = "角色ID") long roleId,
            @Param(name = "money", comment = "金钱数量") long money) {
        _Tables_.role.insert(roleId, new _Tables_.Role());
        _Tables_.Role role = _Tables_.role.get(roleId);
        role.setMoney(role.getMoney() + money);
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("roleId", roleId);
        ret.put("money", role.getMoney());
        return ret;
    }
}
