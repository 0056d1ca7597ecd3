/*
 * Manages a fixed number of photo attachment slots, numbered from 1, inside a fragment. It starts
 * the camera for an empty slot, records the photo file in onActivityResult, and redraws each
 * slot's layout either as a thumbnail or as an empty add button. Slot state lives in maps keyed by
 * slot number: used flags, layouts, file URIs and positions in the shared AttachmentsHandler
 * registry. The fragment must pass its activity results to onActivityResult, and layouts must be
 * attached before updateAttViews runs.
 */
package com.selrotix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.selrotix.tr.AddNewTaskFragment;
import com.selrotix.tr.ImagePreviewActivity;
import com.selrotix.tr.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentsHelper {
	public static final String LOG = "AttachmentsHelper";

	/**
	 * Static, so the last measured slot width is shared by all instances and lets slots be drawn
	 * before their own layout has been measured.
	 */
	private static Integer widthOfAttImg; // zmienna klasy
	/**
	 * Base request code; slot n uses TAKE_PICTURE plus n, so slot 2 uses 12.
	 */
	private static final int TAKE_PICTURE = 10;
	private SherlockFragment delegator;
	private Context mContext;

	/**
	 * Slots are numbered 1 to this count in every map.
	 */
	private int attachmentCount;

	private Map<Integer, Boolean> attUsed;
	private Map<Integer, LinearLayout> attLayouts;
	// mapa atrybut: id => uri
	// dzieki temu pobieramy (realPath(uri))
	private Map<Integer, Uri> attUris;
	// mapa atrybut: id => link w bazie do obrazu na liscie zalacznikow
	private Map<Integer, Integer> attImagePositions;

	public void markUsed(Integer attNum, boolean value) {
		attUsed.put(attNum, value);
	}

	// ustawia wszystkie zalaczniki na uzywane albo nie w zaleznosci od
	// parametru
	public void markAllUsed(boolean value) {
		// This loop also creates the used entries, so after construction attUsed holds exactly the
		// keys 1 to attachmentCount, which drive updateAttViews and getFilledFiles.
		for (Integer i = 1; i <= attachmentCount; i++)
			markUsed(i, value);
	}

	@Override
	public String toString() {
		String result = "[" + this.getClass().toString() + "] ";
		result += "attUsed: " + attUsed.toString();
		return result;
	}

	public AttachmentsHelper(Context mContext, SherlockFragment delegator,
			int attachmentCount, Collection<LinearLayout> atts) {
		super();
		this.mContext = mContext;
		this.delegator = delegator;
		this.attachmentCount = attachmentCount;
		attUsed = new HashMap<Integer, Boolean>(attachmentCount);
		attLayouts = new HashMap<Integer, LinearLayout>(attachmentCount);
		attUris = new HashMap<Integer, Uri>(attachmentCount);
		attImagePositions = new HashMap<Integer, Integer>(attachmentCount);
		attachLayouts(atts);
		markAllUsed(false);
	}

	/**
	 * Leaves attLayouts empty, so attachLayouts must be called before updateAttViews reads the
	 * layouts.
	 */
	public AttachmentsHelper(Context mContext, SherlockFragment delegator,
			int attachmentCount) {
		super();
		this.mContext = mContext;
		this.delegator = delegator;
		this.attachmentCount = attachmentCount;
		attUsed = new HashMap<Integer, Boolean>(attachmentCount);
		attLayouts = new HashMap<Integer, LinearLayout>(attachmentCount);
		attUris = new HashMap<Integer, Uri>(attachmentCount);
		attImagePositions = new HashMap<Integer, Integer>(attachmentCount);
		markAllUsed(false);
	}

	// numeruje layouty od 1 w kolejnosci kolekcji
	public void attachLayouts(Collection<LinearLayout> atts) {
		Integer i = 1;
		for (LinearLayout l : atts) {
			// Replacing an existing entry lets a later call swap in new layouts for the same slot
			// numbers.
			if (attLayouts.containsKey(i)) {
				attLayouts.remove(i);
			}
			attLayouts.put(i, l);
			i++;
		}
	}

	// uzupelnia widoki zaalczników w zaleznosci od ich widocznosci
	public void updateAttViews() {
		LinearLayout layoutForAtt = null;
		Bitmap bitmap = null;

		for (Integer attNum : attUsed.keySet()) {
			// A slot is skipped when its layout has width 0 and no width has been cached yet.
			// Otherwise any nonzero width is cached and used as both target sides of the
			// thumbnail.
			if (attLayouts.get(attNum).getWidth() != 0 || widthOfAttImg != null) {
				if (attLayouts.get(attNum).getWidth() != 0) {
					widthOfAttImg = attLayouts.get(attNum).getWidth();
				}

				layoutForAtt = attLayouts.get(attNum);

				if (attUsed.get(attNum).booleanValue()) {
					// A used slot needs a stored URI; its file is decoded at reduced size and set
					// as the layout background.
					String fname = attUris.get(attNum).getPath();

					bitmap = decodeSampledBitmapFromFile(fname, widthOfAttImg,
							widthOfAttImg);

					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							mContext.getResources(), bitmap);

					layoutForAtt.setBackgroundDrawable(bitmapDrawable);
					layoutForAtt
							.setOnClickListener(new ViewPhotoOnClickListener(
									attNum));
					// A long press asks for confirmation before clearing the slot through
					// DeletePhotoOnOKClickListener.
					layoutForAtt.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							DialogHandler.handleOkCancel(mContext, mContext
									.getString(R.string.confirm_delete),
									mContext.getString(R.string.are_you_sure_want_to_delete_photo),
									new DeletePhotoOnOKClickListener(attNum));
							return true;
						}

					});

					// ukryj plus
					layoutForAtt.findViewWithTag("imageAtt" + attNum)
							.setVisibility(View.INVISIBLE);

				} else {
					// An empty slot is drawn transparent, shows the plus image again and opens the
					// camera on click.
					layoutForAtt.setBackgroundColor(delegator.getResources()
							.getColor(android.R.color.transparent));
					layoutForAtt.setOnClickListener(new AddPhotoOnClickListener());

					// pokaz plus
					layoutForAtt.findViewWithTag("imageAtt" + attNum)
							.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	class AddPhotoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String tag = v.getTag() == null ? null : v.getTag().toString();
			if (tag == null) {
				ZLog.e("AddPhotoOnClickListener", "null tag");
			} else {
				// Only the last character of the tag is parsed as the slot number, so a tag ending
				// in 3 means slot 3 and numbers above 9 cannot be expressed.
				Integer attId = Integer.valueOf(String.valueOf(tag.charAt(tag
						.length() - 1)));
				ZLog.d("AddPhotoOnClickListener", "got att id: "
						+ attId.toString());

				// A slot that already holds a photo ignores the click; camera errors are shown in
				// an error dialog.
				if (attUsed.get(attId) == false) {
					try {
						fireCamera(attId);
					} catch (SelrotixException e) {
						DialogHandler.handleError(
								delegator.getSherlockActivity(),
								e.getMessage(delegator.getSherlockActivity()));
					}
				}
			}
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Example: a 4000 by 3000 image with a 500 by 500 target takes the wider side, 4000 / 500
		// = 8 in integer division, and the result is doubled to 16. An image already within the
		// target gives 1 * 2 = 2.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round(width / reqWidth);
			} else {
				inSampleSize = Math.round(height / reqHeight);
			}
		}
		ZLog.d(LOG, "inSampleSize: " + inSampleSize);
		ZLog.d(LOG, "predicted: height: " + height + " width: " + width);
		return (int) (inSampleSize * 2.0);
	}

	public static Bitmap decodeSampledBitmapFromFile(String fileName,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the image size into options without allocating pixels, so the
		// sample factor can be computed before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fileName, options);
	}

	class DeletePhotoOnLingClickListener implements View.OnLongClickListener {

		private Integer attNum;

		public DeletePhotoOnLingClickListener(Integer attNum) {
			super();
			this.attNum = attNum;
		}

		@Override
		public boolean onLongClick(View v) {
			markUsed(attNum, false);
			updateAttViews();
			
			v.setOnClickListener(new AddPhotoOnClickListener()); // przywróc
																	// nasluch
			return true;
		}

	}

	/**
	 * Confirm handler of the delete dialog: it marks the slot empty, redraws it, and sets the
	 * layout back to the add-photo click with no long-press action.
	 */
	class DeletePhotoOnOKClickListener implements
			DialogInterface.OnClickListener {

		private Integer attNum;

		public DeletePhotoOnOKClickListener(Integer attNum) {
			super();
			this.attNum = attNum;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			markUsed(attNum, false);
			updateAttViews();
			View v = attLayouts.get(attNum);
			v.setOnClickListener(new AddPhotoOnClickListener()); // przywróc
																	// nasluch
			v.setOnLongClickListener(null);
		}

	}

	/**
	 * Asks the media scanner to index the slot's photo file so it appears in the gallery.
	 */
	private void addPhotoToGallery(int attNum) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		ZLog.d(LOG,
				"Chce przerobic nastepujact obiekt: "
						+ attUris.get(attNum).toString());
		File f = new File(attUris.get(attNum).getPath());
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		delegator.getSherlockActivity().sendBroadcast(mediaScanIntent);
	}

	// zwraca nazwe pliku z timestampem
	private String getAttName(Integer attId) {
		// yyyyMMdd_HHmmss_#ATT_ID.jpg
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDateandTime = sdf.format(new Date());
		return currentDateandTime + "_" + attId + ".jpg";
	}

	// zwraca file dla URI
	private File getAttFile(Integer attId) {
		// The name is built from the current time and the slot number, inside the directory
		// returned by DeviceHelper.
		return new File(DeviceHelper.getZadaneDirectory(), getAttName(attId));
	}

	// zwraca liste aktualnie podpietych zalacznikow
	public List<Uri> getFilledFiles() {
		// Only used slots contribute, and the order follows the map's key iteration.
		List<Uri> files = new ArrayList<Uri>();
		for (Integer attNum : attUsed.keySet()) {
			if (attUsed.get(attNum).booleanValue()) {
				files.add(attUris.get(attNum));
			}
		}
		return files;
	}

	public void fireCamera(Integer attNum) throws SelrotixException {

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri attUri;

		// With external storage removed, no output file is set and no URI is stored, so the camera
		// gets no EXTRA_OUTPUT target.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
			attUri = Uri.fromFile(getAttFile(attNum));

			// Slot 0 is stored as slot 1, matching the first-take handling in onActivityResult.
			attUris.put(attNum > 0 ? attNum : 1, attUri);

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, attUri);
		}

		delegator.startActivityForResult(cameraIntent, TAKE_PICTURE
				+ attNum.intValue());
	}

	public boolean isUsed(int id) {
		// A slot outside 1 to attachmentCount has no entry, and unboxing the missing flag throws a
		// NullPointerException.
		return attUsed.get(id);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results with codes from TAKE_PICTURE to TAKE_PICTURE plus attachmentCount that
		// finished with RESULT_OK are handled.
		if (requestCode >= TAKE_PICTURE && requestCode <= TAKE_PICTURE + attachmentCount && resultCode == Activity.RESULT_OK) {
			ZLog.d(LOG,
					"Cameraextras: "
							+ (data != null ? String.valueOf(data.getExtras()) : "null"));
			Integer attNum = 0;
			Uri attUri;

			try {

				// When the camera returns an Intent with a URI that the media provider resolves, the
				// path behind it replaces the URI stored by fireCamera.
				String realPath = data != null && data.getData() != null ? getRealPathFromURI(data.getData()) : null;
				if (realPath != null) {
					attNum = requestCode - TAKE_PICTURE;

					attUri = Uri.fromFile(new File(realPath));

					attUris.put(attNum > 0 ? attNum : 1, attUri);

				}

				// Request code 10 means slot 0. It is bumped to 11 so the photo lands in slot 1,
				// and only this case calls handleFirstPhoto on an AddNewTaskFragment.
				boolean flagIsDataFirstTake = (requestCode == TAKE_PICTURE ? true
						: false);

				// taka podpinka techniczna
				if (flagIsDataFirstTake) {
					requestCode++;
				}

				attNum = requestCode - TAKE_PICTURE;

				markUsed(attNum, true);
				if (flagIsDataFirstTake
						&& delegator instanceof AddNewTaskFragment) {
					((AddNewTaskFragment) delegator).handleFirstPhoto();
				}

				// The photo is registered in the shared AttachmentsHandler and the returned index
				// is saved per slot; ViewPhotoOnClickListener later sends it to
				// ImagePreviewActivity.
				int lastId = AttachmentsHandler.getInstance().add(
						new ImagePreviewInfo(new File(new URI(attUris.get(
								attNum).toString()))));
				attImagePositions.put(attNum, lastId);

				addPhotoToGallery(attNum);
				updateAttViews();

			} catch (URISyntaxException e) {
				// A URI that cannot be parsed is only logged; the slot stays marked used, but the
				// registry entry, gallery scan and redraw are skipped.
				ZLog.printStackTrace(e);
			}

		}
	}

	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the file-system path from the media DATA column of the first row for the given
		// URI; null when no provider answers with a row.
		String[] projx = { MediaStore.Images.Media.DATA };
		Cursor cursor = delegator.getActivity().managedQuery(contentUri, projx,
				null, null, null);
		if (cursor == null || cursor.getCount() < 1) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Opens ImagePreviewActivity with the slot's registry index under the extra key
	 * com.selrotix.ImagePreviewActivity.
	 */
	public class ViewPhotoOnClickListener implements View.OnClickListener {

		private int attNum;

		public ViewPhotoOnClickListener(int attNum) {
			this.attNum = attNum;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ImagePreviewActivity.class);
			intent.putExtra("com.selrotix.ImagePreviewActivity",
					attImagePositions.get(attNum));
			mContext.startActivity(intent);
		}
	}
}
