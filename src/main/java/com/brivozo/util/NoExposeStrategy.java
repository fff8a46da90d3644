/*
 * Gson exclusion strategy that skips a field only when it carries @NotExpose and that annotation's
 * secene has been added with addFilter; classes are never skipped. With an empty filter list
 * nothing is excluded. Filters are checked on each field visit, so one Gson instance built with
 * this strategy sees later additions.
 */
package com.brivozo.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;

public class NoExposeStrategy implements ExclusionStrategy{
	public static final String SCENE_UP = "Upload";
	public static final String SCENE_TO_MAP = "ToMap";
	private ArrayList<String> filters = new ArrayList<String>();
	
	public void addFilter(String scene){
		filters.add(scene);
	}
	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		NotExpose annotation = f.getAnnotation(NotExpose.class);
		if(annotation != null)
			return filters.contains(annotation.secene());
		return false;
	}

	/**
	 * Runtime retention lets Gson read the annotation by reflection.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NotExpose{
		String secene();
	}
}
