/*
 * Keeps a paginated friends list split into three sections: unread messages, online or away
 * friends, and offline friends. Each section sits under its own header row. The public add and
 * remove methods move a user between sections. usersStatus records the section of each user id,
 * countOfItems counts the rows in each section, and each Separator stores its header's list
 * position. Every insert or removal shifts the stored header positions of the sections below, so a
 * new row can always go just under its header. A user with an unread message stays in the unread
 * section until that message is removed.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.selrotix.model.ModelMessageUnread;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserAuth;
import com.selrotix.model.ModelUserOnline;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.user.ModelUserConnectionStatus;
import com.selrotix.tr.R;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.FriendsListFiller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsListManager {
	public static final String LOG = "FriendsListManager";
	
	/**
	 * Section a tracked user is in; ONLINE and AWAY share the online section and the same row view
	 * type.
	 */
	public enum TypeOfUser {
		UNREAD_MESSAGE,
		ONLINE,
		AWAY,
		OFFLINE
	}
	
	/**
	 * Indexes into separators and countOfItems, in display order from top to bottom.
	 */
	public static final int	SEPARATOR_UNREAD_MESSAGES 	= 0;
	public static final int	SEPARATOR_ONLINE_FRIENDS	= 1;
	public static final int	SEPARATOR_OFFLINE_FRIENDS	= 2;

	private static final int SEPARATORS_COUNT 			= 3;
	
	private Context mContext;

	/**
	 * Section of each user id that has a row, used to find and drop the old row before the user is
	 * re-added elsewhere.
	 */
	private Map<Integer, TypeOfUser> usersStatus;
	/**
	 * Unread message shown for each sender, kept so its sender status can be updated when that
	 * sender's presence changes.
	 */
	private HashMap<Integer, ModelMessageUnread> unreadByUserId = new HashMap<Integer, ModelMessageUnread>();
	private PaginableListView pagListView;

	/**
	 * One Separator per section, indexed by the SEPARATOR_ constants.
	 */
	private List<Separator> separators;
	
	/**
	 * Rows per section; a section's header is hidden once its count drops below one.
	 */
	private int[] countOfItems;
	private EmptyListElement emptyFiller;
	
	private Resources resources;
	
	private FriendsListFiller viewGetter;

	private Class<?> activityToStart; 
	
	private ModelUserAuth me;
	
	public FriendsListManager(Context context, PaginableListView pagListView, Class<?> activityToStart, ModelUserAuth me) {
		super();
		
		this.mContext = context;
		this.activityToStart = activityToStart;
		this.resources = this.mContext.getResources();
		this.pagListView = pagListView;
		this.me = me;

		// Returned by getViewGetter as the list's row view builder; every add also tells it the
		// user's section.
		viewGetter = new FriendsListFiller(this.mContext, this.activityToStart, me);

		// Receives a page of users as msg.obj and appends each user not yet tracked as offline at
		// the bottom; users already in any section keep their place. A payload of another type
		// ends in a logged ClassCastException.
		handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				try {
					
					Collection<ModelUser> list = (Collection<ModelUser>) msg.obj; 
					
					for (ModelUser user : list) {
						if (!usersStatus.containsKey(user.getId())) {
							addOfflineUserAtTheEnd(user);
						}						
					}
				
				} catch (ClassCastException e) {
					ZLog.printStackTrace(e);
				}
			}
			
		};
		
		pagListView.setHandler(handler);
		pagListView.setUpdateListAutomatically(false);
		
		initialize();
	}

	private void initialize() {
		separators = new ArrayList<FriendsListManager.Separator>(5);
		fillSeparators();		
		// Only slots 0 to 2 are used, through the SEPARATOR_ constants.
		countOfItems = new int[5];		
		
		emptyFiller = new EmptyListElement(mContext, R.drawable.no_buddies, R.string.no_me_buddies);
		
		usersStatus = new HashMap<Integer, TypeOfUser>();		
	}
	
	/**
	 * Resets the bookkeeping to an empty list: all statuses are forgotten, the headers are fresh
	 * and undisplayed at index 0, and the counts are zero.
	 */
	public void restart() {
		usersStatus.clear();
		separators = new ArrayList<FriendsListManager.Separator>(5);
		fillSeparators();
		for (int i = 0; i < countOfItems.length; i++) {
			countOfItems[i] = 0;
		}
	}
	
	/**
	 * The add order must match the SEPARATOR_ constants, since separators.get(SEPARATOR_...)
	 * relies on it.
	 */
	private void fillSeparators() {		
		separators.add(new Separator(resources.getString(R.string.unread_messages)));
		separators.add(new Separator(resources.getString(R.string.friends_online)));
		separators.add(new Separator(resources.getString(R.string.friends_offline)));		
	}
	
	/**
	 * Inserts a row at the given list position (null appends) with its section's view type, then
	 * shifts the headers below. A non-offline row pushes the offline header down one, and an
	 * unread row also pushes the online header. Example: with the unread header at 0, online at 2
	 * and offline at 4, adding an unread row at 1 moves online to 3 and offline to 5.
	 */
	private void addItemAt(Integer index, TypeOfUser type, Object object) {
		int intType;
		
		// list item view types used by PaginableListView
		switch (type) {
			case AWAY: 
			case ONLINE:
				intType = PaginableListAdapter.TYPE_ADDITIONAL2;
				break;
			case OFFLINE:
				intType = PaginableListAdapter.TYPE_DEFAULT;
				break;
			case UNREAD_MESSAGE:
				intType = PaginableListAdapter.TYPE_ADDITIONAL;
				break;
			default:
				intType = PaginableListAdapter.TYPE_DEFAULT;
		}
		
		pagListView.addItemAt(index, intType, object); 
	
		if (type != TypeOfUser.OFFLINE) {
			separators.get(SEPARATOR_OFFLINE_FRIENDS).index++;
			
			if (type != TypeOfUser.ONLINE && type != TypeOfUser.AWAY) {
				separators.get(SEPARATOR_ONLINE_FRIENDS).index++;
			}
		}
	}
	
	/**
	 * Inserts the header at its stored index if it is not shown, then moves every later header
	 * down one row. Example from an empty list: showing the online header at 0 moves the offline
	 * header from 0 to 1.
	 */
	private void showSeparator(int separatorType) {
		Separator separator = separators.get(separatorType);
		
		if (!separator.isDisplayed()) {			
			separator.show();
			
			// increase
			for (int i = separatorType + 1; i < SEPARATORS_COUNT; i++) {
				separators.get(i).index++;
			}
		}
	}
	
	/**
	 * Reverse of showSeparator: removes the header row and moves every later header up one.
	 */
	private void hideSeparator(int separatorType) {
		Separator separator = separators.get(separatorType);
		
		if (separator.isDisplayed()) {
			separator.hide();
			
			// decrease
			for (int i = separatorType + 1; i < SEPARATORS_COUNT; i++) {
				separators.get(i).index--;
			}
		}
	}
	
	/**
	 * Undoes an add: the count goes down, later headers move up one, the header is hidden once its
	 * section is empty, and the status is dropped. The user id must already be in usersStatus;
	 * every caller checks this before calling.
	 */
	private void remove(Integer userId, Object objToRemove) {
		TypeOfUser type = usersStatus.get(userId);
		int separatorType = 0;
		
		switch (type) {
			case AWAY: 
			case ONLINE:
				separatorType = SEPARATOR_ONLINE_FRIENDS;
				break;
			case OFFLINE:
				separatorType = SEPARATOR_OFFLINE_FRIENDS;
				break;
			case UNREAD_MESSAGE:
				separatorType = SEPARATOR_UNREAD_MESSAGES;
				unreadByUserId.remove(userId);
				break;
		}
		
		countOfItems[separatorType]--;
		// the row goes, so every later header moves up one, as addItemAt moved them down
		for (int i = separatorType + 1; i < SEPARATORS_COUNT; i++) {
			separators.get(i).index--;
		}
		if (countOfItems[separatorType] < 1) {
			hideSeparator(separatorType);
		}
		
		usersStatus.remove(userId);

		pagListView.removeItem(UserDataProvider.getInstance().getUser(userId));
		pagListView.removeItem(objToRemove);
	}
	
	/**
	 * Static, so each new manager replaces the handler kept here; it is built in the constructor
	 * and given to the list view.
	 */
	private static Handler handler;

	
	/**
	 * Puts the user at the top of the online section as ONLINE or AWAY, removing any older online
	 * or offline row first. If the user has an unread message row, only that message's sender
	 * status is updated and the list redrawn; the user stays in the unread section.
	 */
	public void addOnlineAwayUser(final ModelUserOnline user) {
		removeEmptyFiller();
		
		final TypeOfUser previousStatus = usersStatus.get(user.getId());
		if (previousStatus != null) {
			if (previousStatus == TypeOfUser.UNREAD_MESSAGE) {
				ModelMessageUnread messageUnread = unreadByUserId.get(user.getId());
				if (messageUnread != null) {
					messageUnread.setSenderConnectionStatus(user.getUserConnectionStatus());
				}				
				pagListView.getAdapter().notifyDataSetChanged();
				return;
			} else {
				remove(user.getId(), user);
			}
		}
		
		final TypeOfUser type;
		final int separatorType = FriendsListManager.SEPARATOR_ONLINE_FRIENDS;
		if (user.getUserConnectionStatus() == ModelUserConnectionStatus.AWAY) {
			type = TypeOfUser.AWAY;
		} else {
			type = TypeOfUser.ONLINE;
		}
		
		Separator separator = separators.get(separatorType);
		showSeparator(separatorType);
		// showSeparator never changes this header's own index, so index + 1 is the first row under
		// it.
		addItemAt(separator.index + 1, type, user);
		
		usersStatus.put(user.getId(), type);
		viewGetter.addUser(user.getId(), type);
		countOfItems[separatorType]++;
	}
	
	/**
	 * Puts the message at the top of the unread section, replacing whatever row its sender had,
	 * including an older unread message.
	 */
	public void addUnreadMessage(final ModelMessageUnread m) {
		final TypeOfUser previousStatus = usersStatus.get(m.getSenderId());
		if (previousStatus != null) {
			remove(m.getSenderId(), m);
		}
		
		final TypeOfUser type = TypeOfUser.UNREAD_MESSAGE;
		final int separatorType = FriendsListManager.SEPARATOR_UNREAD_MESSAGES;
		
		Separator separator = separators.get(separatorType);
		showSeparator(separatorType);
		addItemAt(separator.index + 1, type, m);
		
		usersStatus.put(m.getSenderId(), type);
		unreadByUserId.put(m.getSenderId(), m);
		viewGetter.addUser(m.getSenderId(), type);
		countOfItems[separatorType]++;		
	}
	
	/**
	 * Puts the user at the top of the offline section, removing any older online or offline row
	 * first; a user with an unread message row is left where it is.
	 */
	public void addOfflineUser(final ModelUser user) {
		removeEmptyFiller();
		
		TypeOfUser previousStatus = usersStatus.get(user.getId());
		if (previousStatus != null) {
			if (previousStatus == TypeOfUser.UNREAD_MESSAGE) {
				return;
			} else {
				remove(user.getId(), user);
			}
		}
		
		final TypeOfUser type = TypeOfUser.OFFLINE;
		final int separatorType = FriendsListManager.SEPARATOR_OFFLINE_FRIENDS;
		
		ModelMessageUnread messageUnread = unreadByUserId.get(user.getId());
		if (messageUnread != null) {
			messageUnread.setSenderConnectionStatus(ModelUserConnectionStatus.DISCONNECTED);
		}
		
		Separator separator = separators.get(SEPARATOR_OFFLINE_FRIENDS);
		showSeparator(separatorType);
		addItemAt(separator.index + 1, type, user);
		
		usersStatus.put(user.getId(), type);
		viewGetter.addUser(user.getId(), type);
		countOfItems[separatorType]++;
	}
	
	/**
	 * Like addOfflineUser, but appends the row at the bottom of the list, which is the end of the
	 * offline section because that section is last; the handler uses this for loaded pages.
	 */
	public void addOfflineUserAtTheEnd(final ModelUser user) {
		removeEmptyFiller();
		
		TypeOfUser previousStatus = usersStatus.get(user.getId());
		if (previousStatus != null) {
			if (previousStatus == TypeOfUser.UNREAD_MESSAGE) {
				return;
			} else {
				remove(user.getId(), user);
			}
		}
		
		final TypeOfUser type = TypeOfUser.OFFLINE;
		final int separatorType = FriendsListManager.SEPARATOR_OFFLINE_FRIENDS;
		
		Separator separator = separators.get(SEPARATOR_OFFLINE_FRIENDS);
		showSeparator(separatorType);
		// null index appends at the end of the list
		addItemAt(null, type, user);
		
		usersStatus.put(user.getId(), type);
		viewGetter.addUser(user.getId(), type);
		countOfItems[separatorType]++;
	}
	
	/**
	 * Removes the sender's row only while it is in the unread section; no online or offline row is
	 * added back here.
	 */
	public void removeUnreadMessage(ModelMessageUnread message) {
		if (usersStatus.containsKey(message.getSenderId())) {
			if (usersStatus.get(message.getSenderId()) == TypeOfUser.UNREAD_MESSAGE) {
				remove(message.getSenderId(), message);
			}
		}
	}
	
	/**
	 * Removes the user's online or offline row; an unread message row for that user stays until
	 * removeUnreadMessage.
	 */
	public void removeUser(final ModelUser user) {
		if (usersStatus.containsKey(user.getId())) {
			if (usersStatus.get(user.getId()) != TypeOfUser.UNREAD_MESSAGE) {
				remove(user.getId(), user);
			}
		}
	}
		
	/**
	 * Header row of one section. index is its list position, kept current by the outer class even
	 * while hidden, so show() inserts it in the right place. The header text itself is the row
	 * object, so hide() removes it by that string.
	 */
	private class Separator { 
		public int index;
		private String content;
		private boolean isDisplayed;
		
		public Separator(String name) {
			this.index = 0;
			this.content = name;		
			isDisplayed = false;
		}
		
		public void show() {
			if (!isDisplayed) {
				pagListView.addItemAt(index, PaginableListAdapter.TYPE_SEPARATOR, content); 
				isDisplayed = true;
			}
		}
		
		public void hide() {
			if (isDisplayed) {
				pagListView.removeItem(content);
				isDisplayed = false;
			}
		}

		public boolean isDisplayed() {
			return isDisplayed;
		}
		
	}

	/**
	 * The handler and the automatic-update setting were applied to the view given to the
	 * constructor, not here.
	 */
	public void setPagListView(PaginableListView pagListView) {
		this.pagListView = pagListView;
	}
	
	public GetViewForPaginableList getViewGetter() {
		return viewGetter;
	}
	
	//---------- Empty filler related
	
	public void insertEmptyFiller() {
		// Placeholder row for an empty list; the online and offline adds remove it first.
		pagListView.addEmptyItem(emptyFiller);
	}
	
	private void removeEmptyFiller() {
		pagListView.removeItem(emptyFiller);
	}
	
}
