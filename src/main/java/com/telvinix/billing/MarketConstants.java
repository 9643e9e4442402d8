package com.telvinix.billing;

/**
 * The Market billing API's numbers: purchase states and response codes by ordinal.
 */
public class MarketConstants {
	/**
	 * Ordinals are the API's numbers: PURCHASED 0, CANCELED 1, REFUNDED 2. Reordering or inserting
	 * breaks the mapping.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** Null for a number that names no state. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return null;
			return values[index];
		}
	}

	public enum ResponseCode {
		/**
		 * RESULT_OK must stay at ordinal 0.
		 */
		RESULT_OK
	}
}
