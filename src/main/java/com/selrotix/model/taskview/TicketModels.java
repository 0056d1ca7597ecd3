/*
 * A SparseArray of TicketModel objects, keyed by int.
 */
package com.selrotix.model.taskview;

import android.util.SparseArray;

public class TicketModels extends SparseArray<TicketModel> {
	public TicketModels() {
		super();
	}

	public TicketModels(int capacity) {
		super(capacity);
	}
}
