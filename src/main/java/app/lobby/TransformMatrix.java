/*
 * A plain android.graphics.Matrix subclass; PhotoState builds its frame transform in one.
 */
package app.lobby;

import android.graphics.Matrix;

public class TransformMatrix extends Matrix {

	public TransformMatrix() {
	}
}
