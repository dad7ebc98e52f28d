/*
 * Nested nullable data classes hold a statistics reply: a message, optional errors, and data
 * listing transactions, each with an account that nests an accountable name and image.
 */
package com.norsaria.jo3aan_delivery.main.statistics.modal

data class StatisticsModal(

	var data: Data?,
	var errors: Errors?,
	var message: String?
) {
	data class Data(

		var more_available: String?,
		var result: String?,
		var transactions: List<Transaction>?
	) {
		/**
		 * Amounts, ids and timestamps are strings, so callers must parse them before arithmetic or
		 * ordering.
		 */
		data class Transaction(

			var account: Account?,
			var amount: String?,
			var created_at: String?,
			var entity_id: String?,
			var entity_type: String?,
			var id: String?,
			var transaction_type: String?
		) {
			data class Account(

				var accountable: Accountable?,
				var balance: String?,
				var created_at: String?,
				var id: String?,
				var title: String?
			) {
				data class Accountable(

					var image: String?,
					var name: String?
				)
			}
		}
	}

	data class Errors(

		var global: String?
	)
}
