/*
 * A mutable pair of integer coordinates, set by the constructor.
 */
package app.lobby;

public class Point {
	public int x, y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
