/*
 * Builds the intents that open a user's profile, a one-to-one chat or an image preview. Profile
 * and chat intents carry the same bundle from getUserBundle, holding the user id and the
 * serialized user. viewUserByProvider instead points an ACTION_VIEW intent at the user's content
 * URI and leaves the choice of activity to the system.
 */
package com.selrotix.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selrotix.model.IBasicUser;
import com.selrotix.model.IUser;
import com.selrotix.model.ModelAttachment;
import com.selrotix.model.ModelUser;
import com.selrotix.tr.Chat1v1Activity;
import com.selrotix.tr.ImagePreviewActivity;
import com.selrotix.tr.OtherProfileActivity;

public class IntentFactory {

	public static Bundle getUserBundle(IBasicUser u) {
		Bundle bundle = new Bundle();
		
		bundle.putInt("user_id", u.getId());
		// The user is stored as a Serializable, so every user sent this way is serialized into the
		// intent.
		bundle.putSerializable("com.selrotix.account.ZadaneUser", u);
		
		return bundle;
	}

	public static Intent viewUser(final Context context, final IBasicUser u) {
		final Intent i = new Intent(context, OtherProfileActivity.class);
		i.putExtras(getUserBundle(u));
		
		return i;
	}
	
	public static Intent viewUserByProvider(final Context context, final IUser user) {
		
		final Uri uri = ContentUris.withAppendedId(ModelUser.CONTENT_URI, user.getId());
		
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	public static Intent chat(final Context context, final IUser u) {
		final Intent i = new Intent(context, Chat1v1Activity.class);
		i.putExtras(IntentFactory.getUserBundle(u));
		return i;
	}
	
	public static Intent imagePreview(Context context, ModelAttachment att) {
		Intent intent = new Intent(context, ImagePreviewActivity.class);
		intent.putExtra("com.selrotix.model.ModelAttachment", att);
		
		return intent;
	}
}
