// Stand-in for the billing helper's record of one paid item.
package com.dumadu.iab.util;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
