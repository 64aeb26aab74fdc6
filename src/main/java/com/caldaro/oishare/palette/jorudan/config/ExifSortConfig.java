/*
 * Holds an ordered list of strings, null until assigned, in a serializable settings object.
 */
package com.caldaro.oishare.palette.jorudan.config;

import java.io.Serializable;
import java.util.ArrayList;

public class ExifSortConfig implements Serializable {
	private static final long serialVersionUID = -1605359573191498556L;
	
	public ArrayList<String> exifSortList = null;

}
