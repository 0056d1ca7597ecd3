/*
 * A subscribe request that puts the same id set under notify.task, presence.task and counter.task.
 * For example, the ids {100} give three members, each [100], and the resubscribe flag picks the
 * event name.
 */
package com.selrotix.comet.model.pubsub;

import java.util.Collection;

public class SubscribeTask extends Subscribe
{

	private static final long serialVersionUID = -4411442169681146506L;



	public SubscribeTask (Collection <Integer> taskIds, boolean resubscribe)
	{

		// One PubSubSet instance is shared by all three entries.
		PubSubSet pss = new PubSubSet(taskIds);
		PubSubObject [] objectsToSubscribe = 
			new PubSubObject[] 
					{	new PubSubObject (PubSubType.NOTIFY, PubSubGroup.TASK),
				new PubSubObject (PubSubType.PRESENCE, PubSubGroup.TASK),
				new PubSubObject (PubSubType.COUNTER, PubSubGroup.TASK)
					};
		super.setResubscription(resubscribe);
		for (int i=0;i<objectsToSubscribe.length;i++)
			super.setSubscriptionObject(objectsToSubscribe[i], pss);
	}

}
