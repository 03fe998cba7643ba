/*
 * Plain holder for the top, bottom, left and right edges of a rectangle.
 */
package com.gardanex.faceRec;

public class FaceRect {
	public int iTop;
	public int iBottom;
	public int iLeft;
	public int iRight;
}
