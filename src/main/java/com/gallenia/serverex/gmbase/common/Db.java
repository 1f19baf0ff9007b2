/*
 * Gives admins reflective read and write access to PerfectDb records through a dotted path. Each
 * command splits the path on dots, finds the table named by the first segment with getTTable, and
 * fetches the record by key through getValue. It then walks the remaining segments with el, which
 * indexes maps by converted key and lists by decoded index, and calls getX getters on other
 * objects. set, remove and insertSonBean stop one segment early so they can change the parent.
 * Their map and list branches infer types from an existing element, so they need non-empty
 * collections.
 */
package com.gallenia.serverex.gmbase.common;

import com.gallenia.serverex.gmbase.AuthLevel;
import com.gallenia.serverex.gmbase.GmCmdResult;
import com.gallenia.serverex.gmbase.GmException;
import com.gallenia.serverex.gmbase.Util;
import com.gallenia.serverex.gmbase.annotation.Cmd;
import com.gallenia.serverex.gmbase.annotation.Module;
import com.gallenia.serverex.gmbase.annotation.Param;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pcore.db.PerfectDb;
import pcore.db.Table;
import pcore.db.TableLong;
import pcore.db.TableRef;

@Module(comment = "数据库操作命令，慎用!!!",
		authlevel = AuthLevel.Admin,
		showInClient = false
		)
public class Db {
	
	/**
	 * Returns table names only, in the order PerfectDb's table map gives its values.
	 */
	@Cmd(autoTransaction = false, comment = "格式化列出Db中所有的表")
	public List<String> getTables(){
		return PerfectDb.getInstance().getTables().values().stream()
				.map(Table::getName)
				.collect(Collectors.toList());
	}
	
	/**
	 * Turns null into the text "null", so get never returns a bare null.
	 */
	private Object toValue(Object obj) {
		return obj != null ? obj.toString() : "null"; 
	}
	
	@Cmd(comment = "根据表达式获取db中的值")
	public Object get(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性")String el
			) throws Exception {
		// Example: key 1001 with el role.items.3 reads record 1001 of table role, then its items
		// property, then key or index 3 of that collection.
		String [] els = el.split("\\.");
        Object result = getValue(els[0], key);
        for(int i = 1; i < els.length; ++i) {
        	String propName = els[i];
        	result = el(result, propName);
        } 
		return toValue(result);
	}
	
	/**
	 * Resolves one path step. Map keys are converted to the class of the first existing key,
	 * because the path text is a String. List steps use Integer.decode, so 0x10 selects index 16.
	 * Any other object is read through a public no-arg getter, so level becomes getLevel.
	 */
	private Object el(Object parent, String propName) {
		if(propName.isEmpty()) {
        	throw new GmException("el格式不正确");
        }
		if(parent instanceof Map) {
			Map<?,?> map = (Map<?,?>)parent;
			// An empty map has no key from which to infer the key type.
			if(map.isEmpty()) {
				throw new GmException("Map.isEmpty");
			}
			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			return map.get(Util.convert(propName, keyClazz));
		} else if(parent instanceof List) {
			List<?> list = (List<?>)parent;
			try {
	        	Integer index = Integer.decode(propName);
	        	return list.get(index);
        	} catch(Exception e) {
        		throw new GmException("List 下标必须是数值");
        	}
		} else {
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
	 * Works like el but writes: the text value is converted to the class of an existing element or
	 * of the setter's parameter, and the replaced value reported by put or set is returned.
	 */
	private Object elSet(Object parent, String propName, String value) throws Exception {
		if(propName.isEmpty()) {
        	throw new GmException("el格式不正确");
        }
		if(parent instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)parent;
			if(map.isEmpty()) {
				throw new GmException("Map.isEmpty， 无法确认key 和 value的类型");
			}
			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			Class<?> valueClazz = map.values().iterator().next().getClass();
			return map.put(Util.convert(propName, keyClazz), Util.convert(value, valueClazz));
		} else if(parent instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)parent;
			if(list.isEmpty()) {
				throw new GmException("List.isEmpty， 无法确认 value的类型");
			}
			try {
	        	Integer index = Integer.decode(propName);
	        	Class<?> valueClazz = list.iterator().next().getClass();
	        	return list.set(index, Util.convert(value, valueClazz));
			} catch(Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		} else {
			String setMethodName = "set" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
			Method setMethod = null;
	        Method[] allMethods = parent.getClass().getMethods();
	        // Any public one-argument method with the setter name matches; with overloads, the
	        // last one in getMethods order is used.
	        for (Method m : allMethods) {
	            if (m.getName().equals(setMethodName)) {
	                if (m.getParameterTypes().length != 1) {
	                    continue;
	                }
	                setMethod = m;
	            }
	        }
	        if(setMethod == null) {
	        	throw new GmException("set方法为找到");
	        }
	        setMethod.setAccessible(true);
	        return setMethod.invoke(parent, Util.convert(value, setMethod.getParameterTypes()[0]));
		}
	}
	
	@Cmd(comment = "根据表达式设置db中的值")
	public Object set(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性")String el,
			@Param(name = "value", comment = "设置的新值")String value
			) throws Exception {
        // Only the segments between the table and the last segment are walked, which leaves parent
        // holding the final property.
        String [] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for(int i = 1; i < els.length - 1; ++i) {
        	String propName = els[i];
        	parent = el(parent, propName);
        	// The error names the segment position counted after the table, so role.bag.items.0
        	// with a null bag reports index = 1 and field bag.
        	if(parent == null) {
        		return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        	}
        } 
        // The old value is read first so it can be returned; this also fails early when the final
        // step cannot be read.
        Object oldValue = el(parent, els[els.length - 1]);
        elSet(parent, els[els.length - 1], value);
		return oldValue;
	}
	
	@Cmd(comment = "根据表达式移除db中map或者list的值，如果是map，最后是key；如果是list，最后是index")
	public Object remove(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性")String el
			) throws Exception {
        String [] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for(int i = 1; i < els.length - 1; ++i) {
        	String propName = els[i];
        	parent = el(parent, propName);
        	if(parent == null) {
        		return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        	}
        } 
        // Reading first also rejects an empty map, because el throws before the key-type lookup
        // below can run.
        Object oldValue = el(parent, els[els.length - 1]);
        String propName = els[els.length - 1];
		if(propName.isEmpty()) {
        	throw new GmException("el格式不正确");
        }
		// A parent that is neither a map nor a list is left unchanged, yet the old value is still
		// returned.
		if(parent instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)parent;
			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			map.remove(Util.convert(propName, keyClazz));
		} else if(parent instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)parent;
			try {
	        	// Using int rather than Integer selects List.remove(int), which removes by
	        	// position instead of by equal element.
	        	int index = Integer.decode(propName);
	        	list.remove(index);
			} catch(Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		}
		return oldValue;
	}
	
	@Cmd(comment = "在map或者list中插入value为xbean类型的值,注意list的下标不要填错")
	public Object insertSonBean(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，最后一个字段 如果前面是map，那么为key，如果前面为list，那么为index")String el
			) throws Exception {
		String [] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for(int i = 1; i < els.length - 1; ++i) {
        	String propName = els[i];
        	parent = el(parent, propName);
        	if(parent == null) {
        		return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        	}
        } 
        // For a new map key this old value is null.
        Object oldValue = el(parent, els[els.length - 1]);
        String propName = els[els.length - 1];
		if(propName.isEmpty()) {
        	throw new GmException("el格式不正确");
        }
		if(parent instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)parent;
			if(map.isEmpty()) {
				return "map不能为空，否则无法推导类型";
			}
			Class<?> keyClazz = map.keySet().iterator().next().getClass();
			Class<?> valueClazz = map.values().iterator().next().getClass();
			// The new element is a no-arg instance of the first existing value's class, so that
			// class needs an accessible no-arg constructor.
			map.put(Util.convert(propName, keyClazz), valueClazz.getDeclaredConstructor().newInstance());
		} else if(parent instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)parent;
			if(list.isEmpty()) {
				return "list不能为空，否则无法推导类型";
			}
			try {
	        	int index = Integer.decode(propName);
	        	Class<?> valueClazz = list.iterator().next().getClass();
	        	// set replaces an existing slot and does not grow the list, so the index must
	        	// already be in range; constructor failures also land in this catch.
	        	list.set(index, valueClazz.getDeclaredConstructor().newInstance());
			} catch(Exception e) {
				throw new GmException("List 下标必须是数值");
			}
		}
		return oldValue;
	}
	
	@Cmd(comment = "根据表达式清空db中的集合")
	public Object clear(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性")String el
			) throws Exception {
		String [] els = el.split("\\.");
        Object result = getValue(els[0], key);
        for(int i = 1; i < els.length; ++i) {
        	String propName = els[i];
        	result = el(result, propName);
        } 
        // The contents are captured as text before clearing so the reply can show what was
        // removed.
        String oldValue = String.valueOf(result);
        // clear and size are looked up by name, so any object with a public no-arg method of that
        // name works.
        Method clearMethod = result.getClass().getMethod("clear");
        clearMethod.invoke(result);
		return "succ. old value:" + oldValue;
	}
	
	@Cmd(comment = "获取集合的大小")
	public Object size(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性")String el
			) throws Exception {
		String [] els = el.split("\\.");
        Object result = getValue(els[0], key);
        for(int i = 1; i < els.length; ++i) {
        	String propName = els[i];
        	result = el(result, propName);
        } 
        Method sizeMethod = result.getClass().getMethod("size");
		return sizeMethod.invoke(result);
	}
	
	@Cmd(comment = "删除db中的数据")
	public Object del(
			@Param(name = "key", comment = "数据库的key")String key, 
			@Param(name = "table", comment = "表名")String table) {
		// The key is parsed according to the table kind: TableLong needs a key parseable as a
		// long, while TableRef takes the text as it is.
		Table t = getTTable(table);
		if(t instanceof TableLong) {
			((TableLong)t).delete(Long.parseLong(key));
		} else if(t instanceof TableRef) {
			((TableRef)t).delete(key);
		} else {			
			throw new GmException("暂不支持的key类型 " + key);
		}
		return "succ";
	}
	
	/**
	 * Linear search by exact name; a missing table becomes a GmException.
	 */
	private Table getTTable(String table) {
		Table t = PerfectDb.getInstance().getTables()
				.values()
				.stream()
				.filter(f -> f.getName().equals(table))
				.findAny()
				.orElse(null);
		if(t == null)
			throw new GmException("数据表["+ table +"]未找到");
		return t;
	}

	/**
	 * Applies the same key rule as del: on a TableLong, key 42 becomes 42L, while abc throws
	 * NumberFormatException.
	 */
	private Object getValue(String table, String key) throws SecurityException {
		Table t = getTTable(table);
		if(t instanceof TableLong) {
			return ((TableLong)t).get(Long.parseLong(key));
		} else if(t instanceof TableRef) {
			return ((TableRef)t).get(key);
		} else {			
			throw new GmException("暂不支持的key类型 " + key);
		}
	}
	
}
