/*
 * Shows a live camera preview on a SurfaceView and sizes the view to the preview's aspect ratio.
 * setCamera stores the camera, caches its supported preview sizes, sets a focus mode and installs
 * tap-to-focus. onMeasure then picks bestPreviewSize, and surfaceChanged applies that preview size
 * plus a picture size once before starting the preview. surfaceChanged returns early while no
 * camera is set, so setCamera must run before the surface is ready for the preview to start. Both
 * size searches go through getOptimalSize, whose target ratio becomes bestPreviewSize's once that
 * is set.
 */
package com.dradatro.libpciframework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	SurfaceHolder holder;
	Camera camera;
	Camera.Size bestPreviewSize;

	List<Camera.Size> supportedPreviewSizes;
	Context context;

	private final String tag = "CameraPreview";
	/**
	 * Set after the first successful setParameters in surfaceChanged, so later surface changes
	 * keep the chosen sizes instead of applying them again.
	 */
	private boolean parametersApplied = false;

	CameraPreview(Context context) {
		super(context);

		this.context = context;
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		if (this.camera != null) {

			// Cached for onMeasure; requestLayout forces a fresh measure so the view resizes for
			// the new camera.
			supportedPreviewSizes = this.camera.getParameters()
					.getSupportedPreviewSizes();
			requestLayout();

			final Camera.Parameters p = this.camera.getParameters();

			final List<String> focusModes = p.getSupportedFocusModes();
			// The continuous mode set here is replaced by auto focus whenever the device lists it,
			// and the parameters are written back only in that case.
			p.setFocusMode("continuous-picture");
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				this.camera.setParameters(p);
			}
		}
		// Each ACTION_DOWN triggers a one-off autofocus with no callback, and any exception from
		// autoFocus is swallowed; returning true consumes the whole gesture.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("down", "focusing now");
					try {
						if (CameraPreview.this.camera != null) {
							CameraPreview.this.camera.autoFocus(null);
						}
					} catch (Exception e) {
					}
				}
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Start from the size the parent allows, then, with a camera attached, overwrite one
		// dimension so the view matches the preview ratio.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightSpec);
		setMeasuredDimension(width, height);
		if (camera != null) {
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			if(supportedPreviewSizes != null) {
				bestPreviewSize = getOptimalSize(supportedPreviewSizes,
						previewSize.width, previewSize.height);
			}
			// Camera sizes are landscape, so in portrait the height is stretched: a 1920x1080
			// preview gives camRatio of about 1.78, and a 1080-wide view is measured 1920 tall.
			float camRatio = bestPreviewSize.width
					/ (float) bestPreviewSize.height;

			if (width < height) {
				setMeasuredDimension(width, (int)(width * camRatio));
			} else {
				setMeasuredDimension((int)(height * camRatio), height);
			}
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(tag, "IOException caused by setPreviewDisplay()", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera == null) {
			return;
		}

		if (camera == null) {
			return;
		}

		if (this.holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		try {
			camera.setPreviewDisplay(this.holder);
			if (!parametersApplied) {
				Camera.Parameters parameters = camera.getParameters();

				// Picks the picture size whose height is closest to 1920 among sizes within 0.1 of
				// the target ratio, which is bestPreviewSize's ratio rather than 1080/1920 once
				// onMeasure has set it.
				Camera.Size pictureSize = getOptimalSize(
						parameters.getSupportedPictureSizes(), 1080, 1920);

				Log.d("pictureSize", "width: " + pictureSize.width
						+ ", height: " + pictureSize.height);

				// If either size is missing, nothing is applied and parametersApplied stays false,
				// so the next surfaceChanged tries again.
				if (bestPreviewSize != null && pictureSize != null) {
					Log.d("debug", "width: " + bestPreviewSize.width
							+ ", height: " + bestPreviewSize.height);
					parameters.setPreviewSize(bestPreviewSize.width,
							bestPreviewSize.height);
					parameters.setPictureSize(pictureSize.width,
							pictureSize.height);
					parameters.setPictureFormat(ImageFormat.JPEG);

					camera.setParameters(parameters);
					parametersApplied = true;
					Log.d("xxxxxxxx", "width: " + width + ", height: " + height);
				}
			}
		} catch (Throwable e) {
		}

		// Important: Call startPreview() to start updating the preview
		// surface.
		// Preview must be started before you can take a picture.

		// start preview with new settings

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// Portrait needs a 90-degree display rotation because the sensor image is landscape.
			camera.setDisplayOrientation(90);
		} else {
			camera.setDisplayOrientation(0);
		}
		// The preview starts even when parameter setup threw, because that exception is swallowed
		// above.
		camera.startPreview();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Take care of releasing the Camera preview in your activity.
		if (camera != null) {
			camera.stopPreview();
		}

	}

	/**
	 * Two passes. First, among sizes whose width/height ratio is within 0.1 of the target, it
	 * takes the one whose height is closest to height. If none qualifies, it takes the closest
	 * height regardless of ratio. Ties keep the earlier size, and a null list returns null.
	 * Example: with target 1.78, height 1080 and sizes 1920x1080, 1280x720 and 1440x1080 (ratio
	 * 1.33), the result is 1920x1080.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int width,
			int height) {
		Camera.Size optimalSize = null;
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = bestPreviewSize != null ? (double) bestPreviewSize.width
				/ bestPreviewSize.height
				: (double) width / height;
		if (sizes == null)
			return null;
		double minDiff = Double.MAX_VALUE;
		// Try to find a size matching the aspect ratio and height
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}
		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Returns the size with the largest pixel area, keeping the first of equal areas; the list
	 * must be non-empty for get(0).
	 */
	private Camera.Size getLargestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		List<Camera.Size> allSizes = parameters.getSupportedPreviewSizes();
		Camera.Size largestSize = allSizes.get(0);
		for (int i = 1; i < allSizes.size(); i++) {
			if ((allSizes.get(i).width * allSizes.get(i).height) > (largestSize.width * largestSize.height)) {
				largestSize = allSizes.get(i);
			}
		}
		return largestSize;
	}
	
	/**
	 * Returns the picture size with the smallest area, keeping the first of equal areas, or null
	 * when none are listed.
	 */
	private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
	    Camera.Size result = null;

	    for (Camera.Size size : parameters.getSupportedPictureSizes()) {
	        if (result == null) {
	            result = size;
	        } else {
	            int resultArea = result.width * result.height;
	            int newArea = size.width * size.height;

	            if (newArea < resultArea) result = size;
	        }
	    }

	    return result;
	}
}
