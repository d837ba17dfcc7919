package com.admixer.common.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Flip3dAnimation extends Animation
{
	protected final float fromDegrees;
	protected final float toDegrees;
	protected final float centerX;
	protected final float centerY;
	protected final float depth;
	protected final boolean reverse;
	protected Camera camera;

	/** creates a 3D flip animation to switch between two configurations.
	 * @param fromDegrees rotation of the source configuration
	 * @param toDegrees rotation of the destination configuration
	 * @param centerX Camera X rotation center
	 * @param centerY Camera Y rotation center
	 * @param depth Camera depth
	 * @param reverse true reverses the direction of the rotation **/
	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean reverse)
	{
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depth = depth;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is created here, so initialize has to run before applyTransformation.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		final float fromDegrees = this.fromDegrees;
		// Linear interpolation: from 0 to 90 degrees at time 0.5 gives 45.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

		final float centerX = this.centerX;
		final float centerY = this.centerY;
		final Camera camera = this.camera;

		final Matrix matrix = t.getMatrix();

		camera.save();
		// With reverse, the view moves away from depth 0 toward depth. Otherwise it comes back
		// from depth to 0.
		if (reverse)
		{
			camera.translate(0.0f, 0.0f, depth * interpolatedTime);
		}
		else
		{
			camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
		}
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		// restore undoes the translate and rotate, so each frame starts from a clean camera.
		camera.restore();

		// The pivot is shifted to the origin before the rotation and back after it, so the flip
		// turns around (centerX, centerY) rather than the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
