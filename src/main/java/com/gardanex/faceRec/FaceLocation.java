/*
 * Holds one image buffer with its width, height, face data array, and sharpness and illumination
 * scores, all set by the constructor.
 */
package com.gardanex.faceRec;

public class FaceLocation{
	public byte[] data;
	public int[] faceData;
	public int width;
	public int height;
	public float sharpness;
	public float illumiScore;
	public FaceLocation(byte[] data, int[] faceData, int width, int height,float sharpness,float illumiScore){
		this.data = data;
		this.faceData = faceData;
		this.width = width;
		this.height = height;
		this.sharpness = sharpness;
		this.illumiScore=illumiScore;
	}
}
