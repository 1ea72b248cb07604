/*
 * Mutable int width and height pair; the no-argument constructor leaves both zero.
 */
package jp.zalroto.kawamura.imemsheet.util;

public class Size{
	public int W;
	public int H;
	
	public Size() {
	}
	
	public Size(int w, int h) {
		this.W = w;
		this.H = h;
	}
}
