package com.selrotix.tr.search;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.processors.SuggestRequestProcessor;
import com.selrotix.helpers.async.wrappers.SuggestWrapper;

import java.util.List;

/**
 * Content provider for Selrotix search suggestions.
 * 
 * Shows user own suggestions and history of his own queries.Stores recent
 * search suggestions in hidden cache "com.selrotix.tr.search.SuggestionProvider"
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    /**
     * Must equal the authority this provider is declared under, and callers that save queries must
     * pass the same authority.
     */
    public static final String AUTHORITY = "com.selrotix.tr.search.SuggestionProvider";
    /**
     * DATABASE_MODE_QUERIES stores only the query text, so callers saving recent queries must use
     * the same mode.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;
    public static final String LOG = "SuggestionProvider";
    /**
     * Caps the typed query row plus the history rows, e.g. with a typed query at most 9 history
     * rows follow. API suggestions are added on top and are not capped.
     */
    public static int RECENT_QUERIES_SIZE = 10;
    /**
     * The order must match the arrays built by createRowFromHistory and createRowFromSuggest.
     */
    private static final String[] COLUMNS = {
            "_id", // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_QUERY
    };
    private IDataCallback0<SuggestWrapper> callback;
    private MatrixCursor cursor;
    private int numOfSuggestion;
    private boolean isReady;
    private SuggestionProvider suggestionProvider;

    public SuggestionProvider() {
        // Must run before the base class query() is used, since it reads these settings.
        setupSuggestions(AUTHORITY, MODE);

        // Appends after the history rows, continuing the _id count, then releases the wait in
        // query().
        callback = new BaseDataCallback0<SuggestWrapper>() {
            @Override
            public void onSuccess(SuggestWrapper response) {
                List<String> suggs = response.getSuggestions();
                for (int i = 0; i < suggs.size(); i++) {
                    cursor.addRow(createRowFromSuggest(numOfSuggestion, suggs.get(i)));
                    numOfSuggestion++;
                }
                // Set only after every row is added, so query() never returns a half-filled cursor
                // on success.
                suggestionProvider.isReady = true;
            }

            @Override
            public void onUnexpectedFail(Exception e) {
                ZLog.e(LOG, "onUnexpectedError");
                // Release the waiting query() so it returns what it has
                suggestionProvider.isReady = true;
            }
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Per-call state is reset here because the callback shares these fields.
        numOfSuggestion = 0;
        isReady = false;
        suggestionProvider = this;

        // Expects the typed text in selectionArgs[0].
        String query = selectionArgs[0];

        cursor = new MatrixCursor(COLUMNS);

        // User sees his query as first item, also when there are no sugg's!
        if (!query.equals("")) {
            cursor.addRow(createRowFromSuggest(numOfSuggestion++, query));
        }

        // Checking sugg's DB and going to max RECENT_QUERIES_SIZE
        Cursor recentCursor = super.query(uri, COLUMNS, selection, selectionArgs, sortOrder);

        String item;
        recentCursor.moveToFirst();

        while (!recentCursor.isAfterLast() && numOfSuggestion < RECENT_QUERIES_SIZE) {
            item = recentCursor.getString(recentCursor.getColumnIndex("suggest_text_1"));
            ZLog.d(LOG, "recentCursor ITEM: " + item);
            // The cursor moves before the row is added; item already holds the current value.
            recentCursor.moveToNext();
            cursor.addRow(createRowFromHistory(numOfSuggestion, item));
            numOfSuggestion++;
        }

        // Create request to API
        DataRequest request = DataRequestFactory.suggest(query);
        recentCursor.moveToFirst();
        recentCursor.close();

        // Has put query length > 2 - don't fetch too much!
        if (!query.equals("") && query.length() > 2) {
            (new SuggestRequestProcessor()).process(request, callback);

            // Wait until the callback has filled the cursor
            while (!isReady) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ZLog.printStackTrace(e);
                }
            }
        }

        ZLog.d(LOG, "SuggestionProvider URI: " + uri.toString());
        return cursor;
    }

    /**
     * Creates a Row for MatrixCursor in recent suggestions list.
     * 
     * @param id
     * @param rowString
     * @return Object[]
     */
    private Object[] createRowFromHistory(Integer id, String rowString) {
        return new Object[] {
                id, // _id
                rowString, // text1
                android.R.drawable.ic_lock_idle_alarm, // icon1
                rowString // intent_query (included when clicking on item)
        };
    }

    /**
     * Creates a Row for MatrixCursor in suggestions list.
     * 
     * @param id
     * @param rowString
     * @return Object[]
     */
    private Object[] createRowFromSuggest(Integer id, String rowString) {
        return new Object[] {
                id, // _id
                rowString, // text1
                android.R.drawable.ic_menu_search, // icon1
                rowString // intent_query (included when clicking on item)
        };

    }
}
