package com.selrotix.helpers.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.selrotix.helpers.InternalStorageHelper;
import com.selrotix.helpers.cache.CacheFactory.CacheException;
import com.selrotix.helpers.cache.CacheFactory.ICache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements a Cache that uses the "external storage" capabilities of the host OS.
 * <p>
 * Entries are indexed in a database table, while their content is stored as files in the
 * external cache directory of the app.
 * 
 * <p>
 * Reading, writing or removing an entry whose file is still open through a stream is not allowed;
 * such a request throws a CacheException until the stream is closed.
 *
 */

/*
 * WARNING!
 * 
 * - must use synchronized(this) to avoid problems with two threads inserting the same entry
 *
 */

public class ExternalCache extends ICache
{
	private static final String CONFIG_MAX_SIZE = "CACHE_CONFIG_max_size";
	private static final String CONFIG_PREFIX = "CACHE_CONFIG_";

	/**
	 * Measured in bytes, like the size column it is compared against through sum(size).
	 */
	private static final long DEFAULT_MAX_SIZE = 5000000;
	private long maxSize;
	
	/**
	 * The byte total of cached entries. It is raised on each write and recomputed from the table
	 * after cleanup.
	 */
	private long actualSize;
	
	private final NameMangler nameMangler;
	private final String dbDataTable;
	private final String cachePath;
	/**
	 * Ids with a stream currently open; the stream wrappers remove them on close.
	 */
	private Set<String> filesOpen = new HashSet<String>();
	private SQLiteDatabase db;
	private Context context;

	public ExternalCache(Context context, NameMangler nameMangler, String dbDataTable, SQLiteDatabase db)
	{
		Log.v("External Cache", "contructor   context: " + context + "  table: "+dbDataTable+"  db: "+db);
		File dir = context.getExternalCacheDir();
		String cachePath = dir.getAbsolutePath();
		// Filenames are appended directly to this path, so it must end with a separator.
		this.cachePath = cachePath + "/";
		this.nameMangler = nameMangler;
		this.dbDataTable = dbDataTable;
		this.db = db;
		this.context = context;
		
		try {
			// getMaxSize throws CacheException when the database is closed, and the default
			// applies then.
			this.maxSize = getMaxSize();
		} 
		catch (CacheException e) {
			// imposta il default
			this.maxSize = DEFAULT_MAX_SIZE;
		}
	}

	/**
	 * Returns null on a miss, on an expired entry, on a missing file, or on a size mismatch; the
	 * last three also remove the entry. A successful read bumps hits and access_date.
	 */
	@Override
	public synchronized byte[] getValueBytes(String id) throws CacheException
	{
		if(!isStorageReadable()) {
			Log.i("ExtCache getValueBytes()", "ABORT - storage not readable");
			throw new CacheException("external storage is not readable");
		}
		
		prepareDB();
		
		if(id == null)
			throw new IllegalArgumentException("id is null");
		if(id.equals(""))
			throw new IllegalArgumentException("id can't be an empty string");
		
		// refuse access while the file for this id is open
		if(filesOpen.contains(id)) {
			throw new CacheException("file for this id is actually open");
		}
		
		Cursor c = null;
		InputStream is =  null;
		try
		{
			int rowsCount;
			c = getSortedRowsById(id, null);
			c.moveToFirst();
			rowsCount = c.getCount();
			
			String filename;
			switch(rowsCount)
			{
			case 0:
				Log.v("ExtCache getValueBytes()", "return null - cache miss");
				return null;
			case 1:
				Log.v("ExtCache getValueBytes()", "query returned ONE row");
				filename = getFilenameFrom(c); 
				break;
			default:
				// this case should be not allowed; there are repeated values for this URL!
				Log.i("ExtCache getValueBytes()", "query returned "+rowsCount+" ROWS");
				filename = getFilenameFrom(c);
				deleteRowsWithIdRepetitions(id, filename);
			}	
			
			String filePath = cachePath + filename;
			
			long actualDate = System.currentTimeMillis();
			long lastUpdateDate = getFetchDateFrom(c);
			long expirationDate = getExpirationDateFrom(c);
			
			// if entry is expired
			if(actualDate > expirationDate)
			{
				Log.v("ExtCache getValueBytes()", "entry expired - deleting " + filePath);
				collectHits(id, getHitsFrom(c));
				deleteFileByFilePath(filePath);
				deleteRowById(id);
				return null;
			}
			
			if(actualDate < lastUpdateDate)
				Log.i("ExtCache getValueBytes()", "user is a Time Lord");
			
			long filesize = getFilesizeFrom(c);
			// An array length must fit in an int, so entries of Integer.MAX_VALUE bytes or more
			// can only be read through getValueByStream.
			if(filesize >= Integer.MAX_VALUE) {
				Log.e("ExtCache getValueBytes()", "ABORT - file too big to fit in a byte array (exceeds 2MB)");
				throw new CacheException("file to big; read it directly using getValueByStream()");
			}
			
			byte[] content = new byte[(int)filesize];
			try {
				is = new FileInputStream(filePath);
				int bytesRead = 0;
				// read may return fewer bytes than asked for, so the loop keeps reading. Once the
				// buffer is full, bytesToRead is 0 and read returns 0, which ends the loop. A file
				// that ends early leaves bytesRead below filesize.
				do {
					int bytesToRead = (int)filesize - bytesRead;
					int justRead = is.read(content, bytesRead, bytesToRead);
					// nothing more to read
					if(justRead > 0)
						bytesRead += justRead;
					else break;
				} while(true);
				// A read counts as a hit only when the whole file matched the stored size.
				if(bytesRead == filesize) {
					int hits = getHitsFrom(c);
					updateHitsById(id, hits+1);
					return content;
				}
				// inconsistency in file size
				Log.e("ExtCache getValueBytes()", "ABORT - inconsistency in file size; deleting row and file");
				collectHits(id, getHitsFrom(c));
				deleteFileByFilePath(filePath);
				deleteRowById(id);
				return null;
			}
			catch(FileNotFoundException e) {
				Log.e("ExtCache getValueBytes()", "ABORT - file not found; deleting row");
				collectHits(id, getHitsFrom(c));
				deleteRowById(id);
				return null;
			}
			catch(IOException e) {
				Log.e("ExtCache getValueBytes()", "ABORT - IOException");
				throw new CacheException("IOException when reading file");
			}
		}
		finally {
			try {
				is.close();
			}
			catch(IOException e) {}
			catch(NullPointerException e) {}
			try {
				c.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Content must be non-empty and the duration positive. The row is written first with
	 * expiration 0, then the file, then the real expiration. Returns false when the row or the
	 * file cannot be written.
	 */
	@Override
	public synchronized boolean setValueBytes(String id, byte[] content, int cacheDurationInSeconds) throws CacheException
	{
		if(!isStorageWritable()) {
			Log.i("ExtCache setValueBytes()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		
		prepareDB();
		
		if(id == null)
			throw new IllegalArgumentException("id is null");
		if(id.equals(""))
			throw new IllegalArgumentException("id can't be an empty string");
		
		// refuse access while the file for this id is open
		if(filesOpen.contains(id)) {
			throw new CacheException("file for this id is actually open");
		}
		
		if(content == null)
			throw new IllegalArgumentException("content is null; why you want to save null content?");
		if(content.length <= 0)
			throw new IllegalArgumentException("content is empty; why you want to save empty content?");
		if(cacheDurationInSeconds <= 0)
			throw new IllegalArgumentException("cache duration time must be a positive number");
		
		// prepare the VALUES dataset
		long actualDate = System.currentTimeMillis();
		// expiration date will be set only after successful file saving
		long lastUpdateDate = actualDate;
		// A value of 0 marks the row as not yet committed. Readers treat it as expired, because
		// any current time is greater than 0.
		long expirationDate = 0;
		ContentValues values = new ContentValues(5);
		values.put("size", content.length);
		values.put("access_date", actualDate);
		values.put("fetch_date", lastUpdateDate);
		values.put("expiration_date", expirationDate);
		
		Cursor c = null;
		FileOutputStream os = null;
		try
		{
			// if there is no occurrence of this id into db yet, insert it;
			// otherwise update the newest occurrence
			String[] columns = new String[] {"filename","hits"};
			c = getSortedRowsById(id, columns);
			int rowsForUrl = c.getCount();

			String filename;
			
			// There is no break after default, so several rows fall through to the update path.
			// The update matches every row with this id, so rowsAffected is not 1 and the call
			// returns false. The finally block then removes all rows for the id.
			switch(rowsForUrl)
			{
			default:
				Log.i("ExtCache setValueBytes()", "multiple rows found, updating newest");
			case 1:
				Log.v("ExtCache setValueBytes()", "executing update");
				c.moveToFirst();
				filename = getFilenameFrom(c);
				collectHits(id, getHitsFrom(c));
				String whereClause = "id=?";
				String [] whereArgs = {id};
				// reset hits
				values.put("hits", 0);
				int rowsAffected = db.update(dbDataTable, values, whereClause, whereArgs);
				if(rowsAffected != 1) {
					Log.i("ExtCache setValueBytes()", "ABORT - update fail");
					return false;
				}
				break;
			case 0:
				Log.v("ExtCache setValueBytes()", "executing insert");
				// prepare index/file name dataset
				filename = mangle(id);
				
				values.put("id", id);
				values.put("filename", filename);
				
				// executing insert
				if(db.insert(dbDataTable, null, values) == -1) {
					Log.i("ExtCache setValueBytes()", "ABORT - insertion fail #1");
					return false;
				}
			}
			// This is a running estimate; meetSizeRequirements and getActualSize recompute it from
			// sum(size).
			actualSize += content.length;
		
			// apre il file per la scrittura

			String filePath = cachePath + filename;
			Log.v("ExtCache setValueBytes()", "filename hashed: " + filePath);
			File file = new File(filePath);
			
			try {
				Log.v("ExtCache setValueBytes()", "attempting creation of file");
				// The old file is removed and recreated, so no stale tail from a longer previous
				// value can remain.
				if(file.exists()) {
					Log.i("ExtCache setValueBytes()", "file exists " + filePath);
					file.delete();
				}
				prepareFile(file);
				
				os = new FileOutputStream(filePath);
				os.write(content);
				
				// file successful saved; now update expiration value into database
				Log.v("ExtCache setValueBytes()" ,"executing update after file save");
				// recalculate exp date
				expirationDate = lastUpdateDate + cacheDurationInSeconds*1000L; // seconds to milliseconds
				values.clear();
				values.put("expiration_date", expirationDate);
				String whereClause = "id = ?";
				String [] whereArgs = {id};
				int rowsAffected = db.update(dbDataTable, values, whereClause, whereArgs);
				if(rowsAffected != 1)
					Log.e("ExtCache setValueBytes()", "WHAT HAPPENED?   rows affected = "+rowsAffected);
				return true;
			}
			catch(FileNotFoundException e) {
				Log.wtf("ExtCache setValueBytes()", "ABORT - [wtf] file was created but FileNotFoundException was thrown");
				// TODO proviamo a lanciare un rollback su file

				return false;
			}
			catch(IOException e) {
				Log.e("ExtCache setValueBytes()", "ABORT - IOException");
				file.delete();
				// TODO se la precedente richiede richiede un rollback, anche questa
				return false;
			}			
		}
		finally 
		{
			try {
				os.close();
			}
			catch(IOException e) {}
			catch(NullPointerException e) {}
			
			try {
				c.close();
			}catch(Exception e) {}
			// the entry was not completely saved
			if(expirationDate == 0)
			{
				try {
					deleteRowById(id);
				} 
				catch (Exception e) {}				
			}
			if(actualSize > maxSize)
				meetSizeRequirements();
		}
	}

	/**
	 * Returns true only if both the file and at least one row were removed, and false on a miss.
	 */
	@Override
	public synchronized boolean delete(String id) throws CacheException
	{
		// external storage is readable also on "mounted_ro", but we are writing
		if(!isStorageWritable()) {
			Log.i("ExtCache cleanValue()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		
		prepareDB();
		
		if(id == null)
			throw new IllegalArgumentException("id is null");
		if(id.equals(""))
			throw new IllegalArgumentException("id can't be an empty string");
		
		if(filesOpen.contains(id)) {
			throw new CacheException("file for this id is actually opened");
		}
		
		boolean returnValue = false;
		Cursor c = null;
		try
		{
			String[] columns = {"filename","hits"};
			c = getSortedRowsById(id, columns);
			
			if(c.getCount() < 1) {
				Log.v("ExtCache cleanValue()", "ABORT - no db rows to delete");
				return false;
			}
			c.moveToFirst();
			String filename = getFilenameFrom(c);
			String filePath = cachePath + filename;
			collectHits(id, getHitsFrom(c));
			boolean fileDeleted = deleteFileByFilePath(filePath);
			int affectedRows = deleteRowById(id);
			returnValue = (fileDeleted && (affectedRows > 0));
			return returnValue;
		}
		finally {
			try {
				c.close();
			} 
			catch(Exception e) {}
		}
	}
	
	/**
	 * Expiration and size are written to the row only when the returned stream is closed. Until
	 * then the id stays in filesOpen and every other read, write or delete of it throws
	 * CacheException. The caller must close the stream. Returns null if the insert fails.
	 */
	public synchronized OutputStream setValueByStream(String id, int cacheDurationInSeconds) throws CacheException
	{
		if(!isStorageWritable()) {
			Log.i("ExtCache setValueByStream()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		
		prepareDB();
		
		if(id == null)
			throw new IllegalArgumentException("id is null");
		if(id.equals(""))
			throw new IllegalArgumentException("id can't be an empty string");
		
		// refuse access while the file for this id is open
		if(filesOpen.contains(id)) {
			throw new CacheException("file for this id is actually opened");
		}
		
		if(cacheDurationInSeconds <= 0)
			throw new IllegalArgumentException("cache duration time must be a positive number");
		
		OutputStream outputStream;
		Cursor c = null;

		try
		{
			String[] columns = {"filename"};
			String selection = "id = ?";
			String[] selectionArgs = {id};
			c = db.query(dbDataTable, columns, selection, selectionArgs, null, null, null);
			
			long actualDate = System.currentTimeMillis();
			// expiration date will be stored only when the stream is closed
			long lastUpdateDate = actualDate;
			long expirationDate = 0;
			
			// if there is occurence of this id into db
			String filename;
			if(c.getCount() >= 1)
			{
				Log.i("ExtCache setValueByStream()", "cursor size is " + c.getCount());
				// reuse the existing entry
				c.moveToFirst();
				filename = getFilenameFrom(c);
			}
			else 
			{
				// do insert
				// prepare index/file name dataset
				filename = mangle(id);
		
				// prepare the insert VALUES dataset
				ContentValues cv = new ContentValues();
				cv.put("id", id);
				cv.put("access_date", actualDate);
				cv.put("fetch_date", lastUpdateDate);
				cv.put("expiration_date", expirationDate);
				cv.put("filename", filename);
		
				// executing insert
				if(db.insert(dbDataTable, null, cv) == -1) {
					Log.i("ExtCache setValueByStream()", "ABORT - insertion fail #1");
					return null;
				}
			}
			
			// open the file for writing
			String filePath = cachePath + filename;
		
			Log.v("ExtCache setValueByStream", "file: " + filePath);
			
			File file = new File(filePath);
			// prepareFile leaves an existing file alone. The FileOutputStream below truncates it,
			// so the old content of a reused entry is lost as soon as the stream opens.
			prepareFile(file);
			
			// The expiry is counted from when the stream opened, not from when it closes. It is
			// kept in the wrapper and stored by close().
			expirationDate = lastUpdateDate + cacheDurationInSeconds*1000L; // seconds to milliseconds
			
			// open the new stream
			try {
				outputStream = new FileOutputStream(file);
				CacheOutputStream closs = new CacheOutputStream(id,outputStream,file,expirationDate);
				// The id is locked only after the file has opened, so a failed open does not leave
				// the id blocked.
				filesOpen.add(id);
				return closs;
			}
			catch(FileNotFoundException e) {
				throw new CacheException("file could not be opened for writing");
			}		
		}
		finally {
			try {
				c.close();
			} catch(NullPointerException e) {}
		}
	}

	/**
	 * The hit count and access_date are bumped when the stream opens. The caller must close the
	 * stream to unlock the id. Returns null on a miss, on an expired entry, or when the file is
	 * missing.
	 */
	public synchronized InputStream getValueByStream(String id) throws CacheException
	{
		if(!isStorageReadable()) {
			Log.i("ExtCache getValueByStream()", "ABORT - storage not readable");
			throw new CacheException("external storage is not readable");
		}
		
		prepareDB();
		
		if(id == null)
			throw new IllegalArgumentException("id is null");
		if(id.equals(""))
			throw new IllegalArgumentException("id can't be an empty string");
		
		// refuse access while the file for this id is open
		if(filesOpen.contains(id)) {
			throw new CacheException("file for this id is actually open");
		}
		
		Cursor c = null;
		try
		{
			int rowsCount;
			c = getSortedRowsById(id, null);
			c.moveToFirst();
			rowsCount = c.getCount();
			
			String filename;
			switch(rowsCount)
			{
			case 0:
				Log.v("ExtCache getValueByStream()", "return null - cache miss");
				return null;
			case 1:
				Log.v("ExtCache getValueByStream()", "query returned ONE row");
				filename = getFilenameFrom(c); 
				break;
			default:
				// this case should be not allowed; there are repeated values for this URL!
				Log.i("ExtCache getValueByStream()", "query returned "+rowsCount+" ROWS");
				filename = getFilenameFrom(c);
				deleteRowsWithIdRepetitions(id, filename);
			}	
			
			String filePath = cachePath + filename;
			
			long actualDate = System.currentTimeMillis();
			long lastUpdateDate = getFetchDateFrom(c);
			long expirationDate = getExpirationDateFrom(c);
			
			// if entry is expired
			if(actualDate > expirationDate)
			{
				Log.v("ExtCache getValueByStream()", "entry expired - deleting " + filePath);
				collectHits(id, getHitsFrom(c));
				deleteFileByFilePath(filePath);
				deleteRowById(id);
				return null;
			}
			
			if(actualDate < lastUpdateDate)
				Log.i("ExtCache getValueByStream()", "user is a Time Lord");
			
			try {
				final InputStream inputStream = new FileInputStream(filePath);
				CacheInputStream cis = new CacheInputStream(id,inputStream);
				int hits = getHitsFrom(c);
				updateHitsById(id, hits+1);
				filesOpen.add(id);
				return cis;
			}
			catch(FileNotFoundException e) {
				Log.e("ExtCache getValueByStream()", "ABORT - file not found; deleting row");
				collectHits(id, getHitsFrom(c));
				deleteRowById(id);
				return null;
			}
		}
		finally {
			try {
				c.close();
			} 
			catch(Exception e) {}
		}
	}
	
	/**
	 * Without a mangler the id itself becomes the filename, so it must then be a valid file name.
	 */
	private String mangle(String string)
	{
		return nameMangler != null ? nameMangler.mangle(string) : string;
	}

	private boolean isStorageReadable()
	{
		// A read-only mount still allows reads, so it counts as readable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY) ||
				this.isStorageWritable();
	}

	private boolean isStorageWritable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private void prepareDB() throws CacheException
	{
		if( (db == null) || !db.isOpen()) {
			Log.i("ExtCache prepareDB()", "database is closed");
			throw new CacheException("database is closed");
		}
	}
	
	/**
	 * Creates missing parent directories and an empty file. An existing file is left as is.
	 */
	private void prepareFile(File file) throws CacheException
	{
		// if file does not exists
		if(!file.exists()) {
			// if directory does not exists
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e("ExtCache prepareFile()", "ABORT - could not create file");
				throw new CacheException("could not create file");
			}
			
		}
	}
	
	private int deleteRowById(String id)
	{
		String whereClause = "id=?";
		String [] whereArgs = {id};
		// returns a number not 0 (!=0) if is success
		int affectedRows = db.delete(dbDataTable, whereClause, whereArgs);
		Log.v("ExtCache deleteRowByFilename()", "  ...deleting entry in db (affected rows = "+affectedRows+")");
		return affectedRows;
	}
	
	private boolean deleteFileByFilePath(String filePath)
	{
		File oldFile = new File(filePath);
		boolean success = oldFile.delete();
		Log.v("ExtCache deleteFileByFilePath()", "  ...deleting file (success="+success+"): " + filePath);
		return success;
	}
	
	private int deleteRowsWithIdRepetitions(String id, String filenameToPreserve)
	{
		Log.e("ExtCache deleteRowsWithIdRepetitions()", "repetitions should be discovered at database level!");
		return -13;
	}
	
	/**
	 * Refreshing access_date here is what makes eviction in meetSizeRequirements
	 * least-recently-used.
	 */
	private int updateHitsById(String id, int newHits)
	{
		long actualDate = System.currentTimeMillis();
		
		ContentValues cv = new ContentValues(2);
		cv.put("hits", newHits);
		cv.put("access_date", actualDate);
		
		String whereClause = "id = ?";
		String [] whereArgs = {id};
		
		int affectedRows = db.update(dbDataTable, cv, whereClause, whereArgs);
		Log.v("ExtCache updateHitsByFilename()", " ...updating hits to "+newHits+", affected "+affectedRows+" rows");
		
		return affectedRows;		
	}

	/**
	 * Callers read only the first row, so with duplicate ids the one with the greatest filename
	 * wins.
	 */
	private Cursor getSortedRowsById(String id, String columns[])
	{
		String whereClause = "id = ?";
		String [] whereArgs = {id};
		String orderBy = "filename desc";
		
		Cursor c = db.query(dbDataTable, columns, whereClause, whereArgs, null, null, orderBy);
		
		return c;
	}
	
	private String getFilenameFrom(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndexOrThrow("filename"));
	}
	
	private long getFilesizeFrom(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndexOrThrow("size"));
	}
	
	private int getHitsFrom(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndexOrThrow("hits"));
	}
	
	private long getFetchDateFrom(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndexOrThrow("fetch_date"));
	}
	
	private long getExpirationDateFrom(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndexOrThrow("expiration_date"));
	}
	
	private void collectHits(String url, int hits)
	{
		// does nothing, for now
	}
	
	// TODO check charset dei nomi che si possono ricevvere da fileList()
	private void cleanGarbage()
	{
		// get cache files list
		File cacheDir= new File(cachePath);
		// if files directory exists and it's a directory
		if(cacheDir.exists() && cacheDir.isDirectory())
		{	
			// get filenames list
			String[] filesList = cacheDir.list();
			// A set gives constant-time lookups while each row is matched against the files on
			// disk.
			Collection<String> files = new HashSet<String>();
			for(int i=0; i<filesList.length; i++)
				files.add(filesList[i]);
			
			// select all filenames inserted to database
			String[] columns = {"filename"};
			Cursor c = db.query(dbDataTable, columns, null, null, null, null, null);
			boolean containsRows = c.moveToFirst();
			// se ci sono righe
			if(containsRows)
			{
				// finche dobbiamo spostarci nelle righe (che però potrebbero non esserci affatto)
				while(!c.isAfterLast())
				{
					// ricava nome file da riga db
					String filename = getFilenameFrom(c);
					
					// se la filename ricavat ha un corrispettivo tra i file 
					if(files.contains(filename))
					{
						// pulisci l'insieme perché il file è confermato
						files.remove(filename);
					}
					// se no
					else
					{
						// cancellare l'entry del database
						String whereClause = "filename = ?";
						String [] whereArgs = {filename};
						db.delete(dbDataTable, whereClause, whereArgs);
					}
					c.moveToNext();
				}
			}
			
			// we know for sure that files in this Collection 
			// do not match to any entry in database
			// is it better do DELETE .. IN or get/delete...?
			for(String filename: files)
			{
				String filePath = cachePath + filename;
				File file = new File(filePath);
				file.delete();
			}
		}
		else
		{
			// delete all database entry
			db.delete(dbDataTable, null, null);
		}
		// now we surely didn't leave any unvalied reference
		// into filesystem
	}
	
	/**
	 * The same selection and arguments are used for the file pass and the row delete, so both act
	 * on rows older than the same instant.
	 */
	private void deleteExpiredEntries()
	{
		// --- VALORE DI REFERENZA TEMPORALE
		long actualDate = System.currentTimeMillis();
		
		// --- CANCELLAZIONE DEI FILE
		// selezionare chiavi che corrispondono a righe con timestamp troppo vecchio
		String[] columns = null;
		String selection = "expiration_date < ?";
		String[] selectionArgs = {Long.toString(actualDate)};
		Cursor c = db.query(dbDataTable, columns, selection, selectionArgs, null, null, null);
		
		boolean containsRows = c.moveToFirst();
		// se ci sono righe
		if(containsRows)
		{
			// finche dobbiamo spostarci nelle righe (che però potrebbero non esserci affatto)
			while(!c.isAfterLast())
			{
				// ricava nome file da riga db
				String filename = getFilenameFrom(c);				
				String filePath =  cachePath + filename;
				
				// cancella il file che ha il filename desiderato			
				File file = new File(filePath);
				file.delete();				
				
				c.moveToNext();
			}
		}
		c.close();
		
		// --- CANCELLAZIONE DEI DATABASE ENTRY
		// cancellare chiavi che sono stati selezionate 
		// le quali hanno riferimento i file cancellati
		int affectedRows = db.delete(dbDataTable, selection, selectionArgs);
		Log.v("ExtCache deleteExpiredEntries()", "deleted rows: " + affectedRows);
		
		
		// update the actual size
		actualSize = internalGetActualSize();
	}
	
	/**
	 * Order matters: first reconcile files and rows, then drop expired entries, then evict by
	 * least recent access_date. Example: with maxSize 5,000,000 and actualSize 5,300,000, removing
	 * the two oldest entries of 200,000 and 150,000 bytes leaves 4,950,000, and the loop stops.
	 */
	private void meetSizeRequirements()
	{
		cleanGarbage();
		deleteExpiredEntries();
		// update the actual size
		actualSize = internalGetActualSize();
		// check if needed
		if(actualSize > maxSize) {
			int limit = 20;
			Cursor c = null;
			try {
				// TODO ottimizzare la cancellazione: uccidere il 10%
				// cancellando le più vecchie
				sizeLoop:
				do {
				// select only entities to remove, oldest access first
				String[] columns = {"filename", "size"};
				String orderBy = "access_date asc";
				// Each pass re-queries the oldest rows up to the limit, and rows already deleted
				// no longer appear. The loop leaves only through the break once actualSize is at
				// or below maxSize.
				c = db.query(dbDataTable, columns, null, null, null, null, orderBy, Integer.toString(limit));
				c.moveToFirst();
				while(!c.isAfterLast()) {
					// recupera nome file dal db
					String filename = getFilenameFrom(c);
					// cancella il file che ha il filename desiderato
					String filePath = cachePath + filename;
					File file = new File(filePath);
					file.delete();
					// cancella l'entry nel database
					String whereClause = "filename = ?";
					String[] whereArgs = {filename};
					// ritorna il numero di righe cancellate se implementato bene
					db.delete(dbDataTable, whereClause, whereArgs);
					// update del dato di "actualSize", 
					// perché il file è appena stato cancellato
					actualSize -= getFilesizeFrom(c);
					// se ora come ora il totale della dimensione è ok, esci
					if(actualSize <= maxSize) {
						break sizeLoop;
					}
					c.moveToNext();
				}
				limit += 20;
				} while(true);
			}
			finally {
				try {
					c.close();
				} 
				catch(Exception e) {}
			}
		}
	}
	
	@Override
	public synchronized void setMaxSize(long size) throws CacheException
	{
		prepareDB();
		
		if(!isStorageWritable()) {
			Log.i("ExtCache setMaxSize()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		if(size<=0) {
			throw new CacheException("negative size is not acceptable");
		}
		
		// The new limit is persisted before eviction runs, so it survives a restart even if
		// eviction is cut short.
		InternalStorageHelper.setValue(context, CONFIG_MAX_SIZE, Long.toString(size));
		this.maxSize = size;
		
		if(actualSize > maxSize)
			meetSizeRequirements();
	}
	
	/**
	 * A positive in-memory value is returned without reading storage. The constructor relies on
	 * maxSize still being 0 on its first call. A stored value that is not a number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	@Override
	public synchronized long getMaxSize() throws CacheException
	{
		prepareDB();
		
		if(this.maxSize > 0) {
			return this.maxSize;
		}
		
		long value = 0;
		String string_value = InternalStorageHelper.getValue(context, CONFIG_MAX_SIZE, 20);
		if(string_value==null) {
			value = 0;
		}
		else {
			value = Long.parseLong(string_value);
		}
		if(value <= 0) {
			value = DEFAULT_MAX_SIZE;
		}
		this.maxSize = value;
		return this.maxSize;
	}
	
	/**
	 * Every call scans the directory and deletes expired entries before summing.
	 */
	@Override
	public synchronized long getActualSize() throws CacheException
	{
		prepareDB();
		
		if(!isStorageWritable()) {
			Log.i("ExtCache getActualSize()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		
		cleanGarbage();
		deleteExpiredEntries();
		
		// update the actual size
		actualSize = internalGetActualSize();
		
		return actualSize;
	}
	
	private long internalGetActualSize()
	{
		// sum() always yields exactly one row; on an empty table its value is NULL.
		String query = "SELECT sum(size) FROM " + dbDataTable;
		Cursor c = db.rawQuery(query, null);
		Log.v("ExtCache get size", "cursor size = " + c.getCount());
		if(c.getCount() == 0) {
			return 0;
		}
		else {
			c.moveToFirst();
			return c.getLong(0);
		}
	}
	
	/**
	 * This reconciles files and rows, but expired rows are still counted.
	 */
	@Override
	public synchronized int getCount() throws CacheException
	{
		prepareDB();
		
		if(!isStorageWritable()) {
			Log.i("ExtCache getCount()", "ABORT - storage not writable");
			throw new CacheException("external storage is not writable");
		}
		
		cleanGarbage();
		
		String query = "SELECT count(*) FROM " + dbDataTable;
		Cursor c = db.rawQuery(query, null);

		if(c.getCount() == 0) {
			return 0;
		}
		else {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
	
	/**
	 * @throws CacheException
	 * @throws UnsupportedOperationException because there is no way to not mess "exists()" and "get/set" methods 
	 */
	@Override
	public boolean exists(String key) throws CacheException
	{
		// TODO forse per avere una risposta certa bisogna vedere anche sul file system (che sarebbe inutile), oppure è un errore di consistenza e si dovrebbe cancellare la entry (entrambe le cose)
		// se il file non esiste?
		
		// se la linea esiste ma c'è un file aperto?
		
		// se la linea è scaduta?
		throw new UnsupportedOperationException("not yet");

	}
	
	//
	// STATIC INTERFACES
	//
	public static interface NameMangler
	{
		/**
		 * The result is used as a file name under the cache directory. Two ids mangled to the same
		 * name share one file.
		 */
		String mangle(String string);
	}
	
	//
	// STREAM SUBCLASSES
	//
	private class CacheOutputStream extends OutputStream {
		private OutputStream os;
		private String id;
		private File file;
		private long expirationDate;
		
		public CacheOutputStream(String id, OutputStream os, File file, long expirationDate) {
			this.os = os;
			this.id = id;
			this.file = file;
			this.expirationDate = expirationDate;
		}
		
		@Override
		public void close() throws IOException {
			// This locks on the cache itself, so the commit cannot interleave with the
			// synchronized cache methods.
			synchronized (ExternalCache.this) {
				// close file
				os.close();
				filesOpen.remove(id);
				// The size comes from the file on disk, because a stream writer gives no length up
				// front.
				long bytes = file.length();
				Log.v("ExtCache close()", "filesize: "+bytes);
				// Eviction may run inside close(), which can delete other entries.
				actualSize += bytes;

				// update database row
				ContentValues cv = new ContentValues();
				cv.put("expiration_date", expirationDate);
				cv.put("size", bytes);
				String whereClause = "id = ?";
				String [] whereArgs = {id};
				int rowsAffected = db.update(dbDataTable, cv, whereClause, whereArgs);
				if(rowsAffected != 1)
					Log.e("ExtCacheOS close()", "WHAT HAPPENED?   rows affected = "+rowsAffected);

				if(actualSize > maxSize)
					meetSizeRequirements();
			}
		}

		@Override
		public void write(int oneByte) throws IOException {
			os.write(oneByte);
		}
		/**
		 * Delegating the array writes avoids OutputStream's default of writing one byte at a time.
		 */
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			os.write(buffer, offset, count);
		}
		@Override
		public void write(byte[] buffer) throws IOException {
			os.write(buffer);
		}
		@Override
		public void flush() throws IOException {
			os.flush();				
		}
	}
	
	private class CacheInputStream extends InputStream
	{
		private InputStream is;
		private String url;
		
		public CacheInputStream(String url, InputStream is) {
			this.is = is;
			this.url = url;
		}
		
		@Override
		public void close() throws IOException {
			// Closing releases the id; until then the entry cannot be read again, rewritten or
			// deleted.
			synchronized (ExternalCache.this) {
				// close file
				is.close();
				filesOpen.remove(url);
			}
			
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return is.read(buffer);
		}

		@Override
		public int read() throws IOException {
			return is.read();
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			return is.read(buffer, offset, length);
		}

		@Override
		public synchronized void reset() throws IOException {
			is.reset();		
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return is.skip(byteCount);
		}
	}
}
