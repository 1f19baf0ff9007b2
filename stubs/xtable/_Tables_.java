/*
 * Stand-in for the game server's generated table list (the host's code, not part of serverex):
 * loading this class creates the game's tables. One table is enough for the Db GM module: "role".
 */
package xtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pcore.db.TableLong;

public class _Tables_ {

    public static final TableLong<Role> role = new TableLong<>(1, "role");

    public static class Role {
        private long money;
        private Map<Long, Item> items = new HashMap<>();
        private List<Long> friends = new ArrayList<>();

        public long getMoney() {
            return money;
        }

        public void setMoney(long money) {
            this.money = money;
        }

        public Map<Long, Item> getItems() {
            return items;
        }

        public void setItems(Map<Long, Item> items) {
            this.items = items;
        }

        public List<Long> getFriends() {
            return friends;
        }

        public void setFriends(List<Long> friends) {
            this.friends = friends;
        }

        @Override
        public String toString() {
            return "Role{money=" + money + ", items=" + items + ", friends=" + friends + "}";
        }
    }

    public static class Item {
        private int count;

        public Item() {
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public String toString() {
            return "Item{count=" + count + "}";
        }
    }
}
