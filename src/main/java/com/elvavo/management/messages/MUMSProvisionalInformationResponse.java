/*
 * Response carrying an application's provisional information together with a success flag.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;

import proguard.annotation.KeepClassMemberNames;

/**
 * Keeps member names through ProGuard so that accessors bound by name still match.
 */
@KeepClassMemberNames
public class MUMSProvisionalInformationResponse extends MUMSResponse {
	private static final long serialVersionUID = 6005155207079093042L;
	private MUMSApplicationProvisionalInformation provisionalInformation;

	/**
	 * Defaults to false, so a response whose flag was never set reads as unsuccessful.
	 */
	private boolean successfulExecution;

	public boolean isSuccessfulExecution() {
		return successfulExecution;
	}

	public void setSuccessfulExecution(boolean successfulExecution) {
		this.successfulExecution = successfulExecution;
	}

	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}

	@Override
	public String toString() {
		return "MUMSProvisionalInformationResponse{" + "successfulExecution=" + successfulExecution
				+ ", provisionalInformation=" + provisionalInformation + '}';
	}
}
