package com.domain.sinodynamic.tng.consumer.event.eventbus;

/**
 * Posted when the logout flow ends; the flag tells whether it succeeded.
 */
public class LogoutEvent extends BaseEvent {

	/**
	 * Defaults to true, so an event posted without calling the setter reports success.
	 */
	private boolean logoutFlowSuccess = true;

	public boolean isLogoutFlowSuccess() {
		return logoutFlowSuccess;
	}

	/**
	 * Returns this so the flag can be set inline when the event is built.
	 */
	public LogoutEvent setLogoutFlowSuccess( boolean logoutFlowSuccess ) {
		this.logoutFlowSuccess = logoutFlowSuccess;
		return this;
	}
}
