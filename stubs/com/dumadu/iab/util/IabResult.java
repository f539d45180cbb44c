// Stand-in for the billing helper's result: a response code, 0 for success.
package com.dumadu.iab.util;

public class IabResult {

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
