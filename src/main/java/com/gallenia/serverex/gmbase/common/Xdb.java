/*
 * Admin GM commands that read and change `PerfectDb` records through a dotted path. The first
 * segment names the table, looked up with the given key. Each later segment is a Map key, a List
 * index or a bean property. `get`, `size` and `clear` walk every segment. `set`, `remove` and
 * `insertSonBean` stop at the parent of the last segment and act on it there. Map key and value
 * types and List element types are taken from an existing entry, so string input is converted to
 * match them with `Util.convert`.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.gmbase.AuthLevel;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmException;
import com.gallenia.serverex.gmbase.Util;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pcore.db.PerfectDb;
import pcore.db.Table;
import pcore.db.TableLong;
import pcore.db.TableRef;

@com.gallenia.serverex.gmbase.annotation.Module(authlevel = AuthLevel.Admin, showInClient = false, comment = "数据库操作命令，慎用!!!")
public class Xdb {
	@Cmd(comment = "格式化列出Xdb中所有的表", autoTransaction = false)
	public List<String> getTables() {
		return PerfectDb.getInstance().getTables().values().stream().map(Table::getName).collect(Collectors.toList());
	}

	/**
	 * Always yields a `String`, with null shown as the text "null".
	 */
	private Object toValue(Object obj) {
		return obj != null ? obj.toString() : "null";
	}

	@Cmd(comment = "根据表达式获取xdb中的值")
	public Object get(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el)
			throws Exception {
		// e.g. "role.items.3" gives ["role","items","3"]; a trailing dot is dropped by split, but
		// an empty middle segment reaches `el` and is rejected.
		String[] els = el.split("\\.");
		Object result = getValue(els[0], key);
		for (int i = 1; i < els.length; i++) {
			String propName = els[i];
			// There is no null check between steps, so a null intermediate fails inside `el` as a
			// `RuntimeException` wrapping the `NullPointerException`.
			result = el(result, propName);
		}
		return toValue(result);
	}

	/**
	 * Resolves one path segment against a Map, a List or a bean getter. It throws rather than
	 * returning a marker on bad input, though a Map key that is absent simply yields null.
	 */
	private Object el(Object parent, String propName) {
		if (propName.isEmpty())
			throw new GmException("el格式不正确");

		if (parent instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) parent;
			if (map.isEmpty()) {
				throw new GmException("Map.isEmpty");
			}

			// The key type comes from whichever key iterates first, e.g. Long keys turn "1001"
			// into a Long lookup; an empty map gives no type, hence the check above.
			Class<?> keyClazz = map.keySet().iterator().next().getClass();

			return map.get(Util.convert(propName, keyClazz));
		} else if (parent instanceof List) {
			List<?> list = (List<?>) parent;
			try {
				// `decode` also accepts forms like "0x10" or "-1"; an out-of-range index is caught
				// too and reported with the same numeric-index message.
				Integer index = Integer.decode(propName);
				return list.get(index);
			} catch (Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		} else {

			// for getXXX
			String getMethodName = "get" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
			try {
				Method getMethod = parent.getClass().getMethod(getMethodName);
				getMethod.setAccessible(true);
				return getMethod.invoke(parent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Writes one segment on the parent and returns what `Map.put`, `List.set` or the setter
	 * returns. For a List, only an existing index can be replaced; it never appends.
	 */
	private Object elSet(Object parent, String propName, String value) throws Exception {
		if (propName.isEmpty())
			throw new GmException("el格式不正确");

		if (parent instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) parent;
			if (map.isEmpty()) {
				throw new GmException("Map.isEmpty， 无法确认key 和 value的类型");
			}

			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			// The value type is taken from the first value, so the new value must convert to that
			// exact class.
			Class<?> valueClazz = map.values().iterator().next().getClass();

			return map.put(Util.convert(propName, keyClazz), Util.convert(value, valueClazz));
		} else if (parent instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) parent;
			if (list.isEmpty()) {
				throw new GmException("List.isEmpty， 无法确认 value的类型");
			}

			try {
				Integer index = Integer.decode(propName);
				Class<?> valueClazz = list.iterator().next().getClass();
				return list.set(index, Util.convert(value, valueClazz));
			} catch (Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		} else {

			// for setXXX
			String setMethodName = "set" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
			Method setMethod = null;
			Method[] allMethods = parent.getClass().getMethods();
			// If the setter is overloaded with one parameter, the last match in `getMethods` order
			// wins, and that order is not defined.
			for (Method m : allMethods) {
				if (m.getName().equals(setMethodName)) {
					if (m.getParameterTypes().length == 1) {
						setMethod = m;
					}
				}
			}

			if (setMethod == null) {
				throw new GmException("set方法为找到");
			}

			setMethod.setAccessible(true);

			return setMethod.invoke(parent, Util.convert(value, setMethod.getParameterTypes()[0]));
		}
	}

	@Cmd(comment = "根据表达式设置xdb中的值")
	public Object set(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el,
			@Param(name = "value", comment = "设置的新值") String value) throws Exception {
		String[] els = el.split("\\.");
		Object parent = getValue(els[0], key);
		for (int i = 1; i < els.length - 1; i++) {
			String propName = els[i];
			parent = el(parent, propName);
			if (parent == null) {
				return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
			}
		}

		// The old value is read before writing so it can be returned; for a Map, an absent key
		// reads as null and is then added by `elSet`.
		Object oldValue = el(parent, els[els.length - 1]);
		elSet(parent, els[els.length - 1], value);

		return oldValue;
	}

	@Cmd(comment = "根据表达式移除xdb中map或者list的值，如果是map，最后是key；如果是list，最后是index")
	public Object remove(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el) throws Exception {
		String[] els = el.split("\\.");
		Object parent = getValue(els[0], key);
		for (int i = 1; i < els.length - 1; i++) {
			String propName = els[i];
			parent = el(parent, propName);
			if (parent == null) {
				return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
			}
		}

		// `el` runs first, so an empty Map or an invalid List index already fails here, before any
		// removal.
		Object oldValue = el(parent, els[els.length - 1]);

		String propName = els[els.length - 1];
		if (propName.isEmpty())
			throw new GmException("el格式不正确");

		if (parent instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) parent;

			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			map.remove(Util.convert(propName, keyClazz));
		} else if (parent instanceof List) {
			List<Object> list = (List<Object>) parent;
			try {
				int index = Integer.decode(propName);
				// `index` is a primitive int, so this calls `remove(int)` and deletes by position,
				// not by matching value.
				list.remove(index);
			} catch (Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		}

		// If the parent is neither Map nor List, nothing is removed but the value read is still
		// returned.
		return oldValue;
	}

	@Cmd(comment = "在map或者list中插入value为xbean类型的值,注意list的下标不要填错")
	public Object insertSonBean(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，最后一个字段 如果前面是map，那么为key，如果前面为list，那么为index") String el)
			throws Exception {
		String[] els = el.split("\\.");
		Object parent = getValue(els[0], key);
		for (int i = 1; i < els.length - 1; i++) {
			String propName = els[i];
			parent = el(parent, propName);
			if (parent == null) {
				return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
			}
		}

		Object oldValue = el(parent, els[els.length - 1]);

		String propName = els[els.length - 1];
		if (propName.isEmpty())
			throw new GmException("el格式不正确");

		if (parent instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) parent;
			if (map.isEmpty()) {
				return "map不能为空，否则无法推导类型";
			}

			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			Class<?> valueClazz = map.values().iterator().next().getClass();

			// A new default-constructed instance of the first value's class replaces any existing
			// entry under that key.
			map.put(Util.convert(propName, keyClazz), valueClazz.getDeclaredConstructor().newInstance());
		} else if (parent instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) parent;
			if (list.isEmpty()) {
				return "list不能为空，否则无法推导类型";
			}
			try {
				int index = Integer.decode(propName);
				Class<?> valueClazz = list.iterator().next().getClass();
				// Replaces the element at that index; elements are not shifted and the list does
				// not grow.
				list.set(index, valueClazz.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		}

		return oldValue;
	}

	@Cmd(comment = "根据表达式清空xdb中的集合")
	public Object clear(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el)
			throws Exception {
		String[] els = el.split("\\.");
		Object result = getValue(els[0], key);
		for (int i = 1; i < els.length; i++) {
			String propName = els[i];
			result = el(result, propName);
		}
		// Captured before clearing so the reply shows what was lost; any object with a public
		// no-arg `clear()` works, and a null target throws.
		final String oldValue = String.valueOf(result);
		Method clearMethod = result.getClass().getMethod("clear");
		clearMethod.invoke(result);
		return "succ. old value:" + oldValue;
	}

	@Cmd(comment = "获取集合的大小")
	public Object size(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el)
			throws Exception {
		String[] els = el.split("\\.");
		Object result = getValue(els[0], key);
		for (int i = 1; i < els.length; i++) {
			String propName = els[i];
			result = el(result, propName);
		}
		// Found reflectively, so any object with a public `size()` works, not only collections.
		Method sizeMethod = result.getClass().getMethod("size");
		return sizeMethod.invoke(result);
	}

	@Cmd(comment = "删除xdb中的数据")
	public Object del(@Param(name = "key", comment = "数据库的key") String key,
			@Param(name = "table", comment = "表名") String table) {
		Table t = getTTable(table);
		if (t instanceof TableLong) {
			((TableLong) t).delete(Long.parseLong(key));
		} else if (t instanceof TableRef) {
			((TableRef) t).delete(key);
		} else {
			throw new GmException("暂不支持的key类型 " + key);
		}
		return "succ";
	}

	private Table getTTable(String table) {
		// Linear scan by name over all tables; with duplicate names, `findAny` may return either
		// one.
		Table t = PerfectDb.getInstance().getTables().values().stream().filter(f -> f.getName().equals(table)).findAny()
				.orElse(null);
		if (t == null) {
			throw new GmException("数据表[" + table + "]未找到");
		}
		return t;
	}

	/**
	 * Long-keyed tables parse the key as a long, e.g. "1001"; reference-keyed tables use the
	 * string as-is, and any other table kind is rejected.
	 */
	private Object getValue(String table, String key) throws SecurityException {
		Table t = getTTable(table);
		if (t instanceof TableLong) {
			return ((TableLong) t).get(Long.parseLong(key));
		} else if (t instanceof TableRef) {
			return ((TableRef) t).get(key);
		} else {
			throw new GmException("暂不支持的key类型 " + key);
		}
	}

}
