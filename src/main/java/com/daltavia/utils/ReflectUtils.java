package com.daltavia.utils;

import java.lang.reflect.Field;

public class ReflectUtils {
	private static final String reflectUtilsTag = ReflectUtils.class.getSimpleName();
	
	// Copies the named field's value from fromObj to toObj.
	public static void copyField(Object fromObj, Object toObj, String fieldName) {
		try {
			// The field is looked up on fromObj's class, so toObj must have that same field or set
			// throws IllegalArgumentException.
			Field field = findField(fromObj.getClass(), fieldName);
			if(null != field){
				field.setAccessible(true);
				field.set(toObj, field.get(fromObj));
				// Restores the accessibility flag; getIntField and setIntField leave it set.
				field.setAccessible(false);
			}
		} catch (IllegalAccessException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		} catch (IllegalArgumentException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		}
	}
	// Looks up the field in the class and then its superclasses; null if none has it.
	private static Field findField(Class<?> clazz, String fieldName){
		Field field = null;
		for(;;){
			try {
				field = clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// Stops at Object, which has no fields, so the loop always ends.
				if(!clazz.getName().equals(Object.class.getName())){
					clazz = clazz.getSuperclass();
					continue;
				}
			}
			break;
		}
		if(null == field){
			// At this point clazz is Object, not the class originally searched.
			DaltaviaLog.debug(reflectUtilsTag, clazz + "have no field for " + fieldName);
		}
		return field;
	}
	// Reads an int field; returns 0 if it cannot be read.
	public static int getIntField(Object obj, String fieldName){
		int val = 0;
		try {
			Field field = findField(obj.getClass(), fieldName);
			if(null != field){
				field.setAccessible(true);
				val = field.getInt(obj);	
			}
		} catch (IllegalAccessException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		} catch (IllegalArgumentException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		}
		return val;
	}
	// Writes an int field.
	public static void setIntField(Object obj, String fieldName, int val){
		try {
			Field field = findField(obj.getClass(), fieldName);
			if(null != field){
				field.setAccessible(true);
				field.setInt(obj, val);
			}
		} catch (IllegalAccessException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		} catch (IllegalArgumentException e) {
			DaltaviaLog.logException(reflectUtilsTag, e);
		}
	}
}
