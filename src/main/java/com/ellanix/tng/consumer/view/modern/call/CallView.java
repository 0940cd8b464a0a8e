/*
 * Gives every call view callback an empty body, so a subclass overrides only the callbacks it can
 * show. Because a CallView is what FloatingCallViewService hands to CallScreenPresenter, that
 * presenter can call any of these callbacks on any subclass. A callback the subclass leaves alone
 * simply does nothing.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.support.annotation.DrawableRes;

/**
 * Declared abstract, so it is only used through a subclass such as FloatingCallView, which
 * overrides a handful of these hooks and inherits the rest as silent no-ops.
 */
public abstract class CallView implements BaseCallPresenter.CallViewBase {

	public void showHoldButton(boolean showHold) {

	}

	public void showMuteButton(boolean showMute) {

	}

	public void showSpeakerButton(boolean showSpeaker) {

	}

	public void showCamearButton(boolean showCamera) {

	}

	public void showSwitchFrontBackCameraButton(boolean isFront) {

	}

	public void showVideoOnOffButton(boolean showVideoOnOff) {

	}

	public void showSwitchToChatButton(boolean showSwitchToChat) {

	}

	public void showHangUpButton(boolean showHangUp) {

	}

	public void activateHoldButton(boolean activated) {

	}

	public void activateMuteButton(boolean activated) {

	}

	public void activateSpeakerButton(boolean activated) {

	}

	public void activateCameraButton(boolean activated) {

	}

	public void activateVideoButton(boolean activated) {

	}

	/**
	 * Receives where the local and remote streams should appear as
	 * CallScreenPresenter.VideoDisplay values; a subclass decides which container, if any, each
	 * stream is bound to.
	 */
	public void setVideoDisplay(CallScreenPresenter.VideoDisplay localDisplay, CallScreenPresenter.VideoDisplay remoteDisplay) {

	}

	@Override
	public void setIncoming(boolean incoming){

	}

	@Override
	public void setStatus(String status){

	}

	@Override
	public void setVideoCallIconVisible(boolean visible){

	}

	public void setOverlayVisible(boolean enable) {

	}

	public void setVideoControlsVisible(boolean visible, boolean isIncomingRequest) {

	}

	@Override
	public void setPeerDetails(CallPeerDetails details) {

	}

	@Override
	public void loadPeerCoverImage(String imageUrl) {

	}

	@Override
	public void showDefaultImage(@DrawableRes int res) {

	}

	public void lockHoldButton(boolean locked) {

	}

	public void lockVideoButton(boolean locked) {

	}

	public void showVideoCallInviteConfirmDialog(String inviterId) {

	}

	public void hideVideoCallInviteConfirmDialog() {

	}

	public void showLocalSwitchedToVoiceCallMessage() {

	}

	public void showPeerSwitchedToVoiceCallMessage(String peerId) {

	}

	public void showVideoCallRequestRejectedMessage(String rejectedId) {

	}

	public void showVideoCallRequestSentMessage(String peerId) {

	}

	public void showVideoCallPausedMessage() {

	}

	/**
	 * Empty here, so a subclass that must close its screen or stop its host has to override it.
	 */
	@Override
	public void exit() {

	}
}
