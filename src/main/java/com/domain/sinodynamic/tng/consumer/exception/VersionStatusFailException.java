/*
 * Handlers can catch this unchecked type by class alone; it adds nothing beyond what
 * RuntimeException already holds.
 */
package com.domain.sinodynamic.tng.consumer.exception;

/**
 * Unchecked and stateless; constructors mirror BaseDomainRuntimeException so messages and causes
 * pass straight through.
 */
public class VersionStatusFailException extends BaseDomainRuntimeException {
	public VersionStatusFailException() {
	}

	public VersionStatusFailException( String message ) {
		super( message );
	}

	public VersionStatusFailException( String message, Throwable cause ) {
		super( message, cause );
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public VersionStatusFailException( Throwable cause ) {
		super( cause );
	}

	public VersionStatusFailException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
		super( message, cause, enableSuppression, writableStackTrace );
	}
}
