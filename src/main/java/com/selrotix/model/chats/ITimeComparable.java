/*
 * Lets a type expose the date it should be sorted by.
 */
package com.selrotix.model.chats;

import java.util.Date;

public interface ITimeComparable {
    Date getSortableTime();
}
