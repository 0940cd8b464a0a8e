/*
 * Fills an existing call layout with the peer and call details. The constructor looks up the name,
 * status, video icon, call direction, caller details and profile views once, and later callbacks
 * write values straight into those views. Profile pictures, from a URL or from a drawable
 * resource, are loaded through Glide, center-cropped and shown as a circle. Exiting finishes the
 * activity that hosts the layout.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.ellanix.tng.consumer.R;

public class CallViewBase implements BaseCallPresenter.CallViewBase {

	private View parentView;
	private TextView nameTextView;
	private TextView statusTextView;
	private ImageView videoCallIconView;
	private ImageView callDirectionView;
	private TextView callerDetailsView;
	private ImageView callerProfileView;
	private FragmentActivity activity;

	/**
	 * parentView has to be assigned before the lookups below, since findView searches inside it;
	 * the activity is needed only later, for image loading and exit.
	 */
	public CallViewBase(FragmentActivity activity, View parentView) {
		this.parentView = parentView;
		nameTextView = findView(R.id.tv_name);
		statusTextView = findView(R.id.status_text);
		videoCallIconView = findView(R.id.video_call_icon);
		callDirectionView = findView(R.id.call_direction);
		callerDetailsView = findView(R.id.caller_details);
		callerProfileView = findView(R.id.caller_profile);
		this.activity = activity;
	}

	/**
	 * Unchecked generic cast: the type comes from the field being assigned. If the view under an
	 * id has a different type, the constructor fails with ClassCastException at that assignment.
	 */
	private <T> T findView(@IdRes int viewResId) {
		return (T) parentView.findViewById(viewResId);
	}

	@Override
	public void setIncoming(boolean incoming) {
		callDirectionView.setImageResource(incoming ? R.drawable.icon_calling_big_white_in : R.drawable.icon_calling_big_white_out);
	}

	@Override
	public void setStatus(String status) {
		statusTextView.setText(status);
	}

	@Override
	public void setVideoCallIconVisible(boolean visible) {
		videoCallIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setPeerDetails(CallPeerDetails details) {
		nameTextView.setText(details.name);
		// INVISIBLE rather than GONE keeps the details view's space, so the layout around it does
		// not shift.
		callerDetailsView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void loadPeerCoverImage(String imageUrl) {
		Glide.with(activity).load(imageUrl)
				.asBitmap().centerCrop()
				.into(new BitmapImageViewTarget(callerProfileView) {
					@Override
					protected void setResource(Bitmap resource) {
						RoundedBitmapDrawable drawable =
								RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
						drawable.setCircular(true);
						callerProfileView.setImageDrawable(drawable);
					}
				});
	}

	@Override
	public void showDefaultImage(@DrawableRes int defaultImage) {
		// Boxing the id as Integer makes Glide treat it as a drawable resource. The same circular
		// crop as loadPeerCoverImage is applied, so default and remote pictures match.
		Glide.with(activity).load(Integer.valueOf(defaultImage))
				.asBitmap().centerCrop()
				.into(new BitmapImageViewTarget(callerProfileView) {
					@Override
					protected void setResource(Bitmap resource) {
						RoundedBitmapDrawable drawable =
								RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
						drawable.setCircular(true);
						callerProfileView.setImageDrawable(drawable);
					}
				});
	}

	@Override
	public void exit() {
		activity.finish();
	}
}
