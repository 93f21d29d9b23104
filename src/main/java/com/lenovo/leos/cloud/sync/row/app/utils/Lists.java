/*
 * Creates an empty ArrayList typed by the caller.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Lists {
	
	public static <T> List<T> newList() {
		return new ArrayList<T>();
	}

}
