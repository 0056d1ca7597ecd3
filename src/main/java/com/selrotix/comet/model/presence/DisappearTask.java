/*
 * Builds a "presence.disappear" event carrying a task id and presence status, with no subject set.
 */
package com.selrotix.comet.model.presence;

import com.selrotix.model.user.ModelUserPresenceStatus;

public class DisappearTask extends Appear {

	private static final long serialVersionUID = -2756098437795821731L;
	
	public DisappearTask(int taskId, ModelUserPresenceStatus presence) {
		super();
		setTask(taskId, presence);
		setDisappearance(true);
	}
	
}
