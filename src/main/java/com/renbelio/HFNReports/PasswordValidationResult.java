/*
 * Maps password check outcomes to integer codes; MIGRATED and UNAUTHORIZED share 5, so the code
 * alone cannot tell them apart.
 */
package com.renbelio.HFNReports;

enum PasswordValidationResult {
	SUCCESS(4),
	INVALID_PASSWORD(-1),
	MIGRATED(5),
	UNAUTHORIZED(5);


	private final int result;

	public int getResult() {
		return result;
	}

	private PasswordValidationResult(int result) {
		this.result = result;
	}
}
