/*
 * Stores pen settings (opacity, color, thickness, zoom, path count) as public fields of a
 * serializable object that callers read and write directly.
 */
package com.caldaro.oishare.palette.jorudan.config;

import android.graphics.Color;

import java.io.Serializable;

public class HandSignConfig implements Serializable {
	private static final long serialVersionUID = 6478117074053490530L;
	/* ペンの濃度 */
	public int alpha100 = 100;
	/* ペンの 色*/
	public int color = Color.BLACK;
	/* ペンの太さ */
	public int textSize = 1;
	/* 拡大率 */
	public int dispSize = 0;
	/* パスの数 */
	public int pathCount = 0;
}
