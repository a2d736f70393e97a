package com.pelnenix.bearing.client.debug.fragment;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.Emailer;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.AndroidUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * View that allows a Debug user to manually execute database queries against
 * the event or app database and see the results.
 *
 * NOTES: A standard Intent to open an email client is sent when the user wants
 * to send the results of a query - the user then chooses the desired
 * email client.
 */
public class DebugDatabaseFragment extends ListFragment {

    private ArrayAdapter<String> listAdapter;
    private ArrayList<String> data;
    private ArrayList<String> resultsInArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listview = super.onCreateView(inflater, container, savedInstanceState);
        // The default list view is appended inside the custom layout, after the query controls.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_debug_database, container, false);
        view.addView(listview);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View.OnClickListener execute = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.execute_query_button:
                        EditText input = getView().findViewById(R.id.execute_query_text);
                        executeQuery(input.getText().toString());

						AndroidUtility.dismissKeyboard(getActivity());
                        break;

                    case R.id.email_results_button:
                        sendResults();
                        break;
                }
            }
        };
        
        view.findViewById(R.id.execute_query_button).setOnClickListener(execute);
        view.findViewById(R.id.email_results_button).setOnClickListener(execute);


        EditText input = view.findViewById(R.id.execute_query_text);

        if(input != null) {
            enableScrolling(input);
        }

        // restore query results
        if (savedInstanceState != null) {
            // Restores the last results after recreation. A missing entry falls through to an
            // empty list below.
            data = savedInstanceState.getStringArrayList("data");
        }

        if (data == null) {
            data = new ArrayList<String>();
        }

        // The adapter wraps the data list itself, so listAdapter.clear() in executeQuery also
        // empties the list that onSaveInstanceState stores.
        listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, data);
        setListAdapter(listAdapter);
        setListShown(true);
        setEmptyText(getString(R.string.debug_database_empty_result));
        ((TextView) getListView().getEmptyView()).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    /**
     * Sends the results of the last query with a view to an email client.
     */
    private void sendResults() {
        // Nothing is sent until a query has produced at least one row.
        if (resultsInArray != null && !resultsInArray.isEmpty()) {
            StringBuilder resultsString = new StringBuilder();

            for (String s : resultsInArray) {
                resultsString.append(s);
                // The separator follows every entry, including the last.
                resultsString.append("\n=====\n");
            }
            final Emailer email = new Emailer("Debug Database Results", resultsString.toString());
            try {
                startActivity(Intent.createChooser(email.getIntent(), "Send Database Results..."));
            } catch (ActivityNotFoundException e) {
                // if there aren't any installed email clients...
                Toast.makeText(getContext(), "No email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "No results to send.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds scroll capability to inputText.
     * @param inputText The EditText to scroll
     */
	private void enableScrolling(TextView inputText) {
		Scroller scroller = new Scroller(getActivity());

        inputText.setScroller(scroller);
		inputText.setVerticalScrollBarEnabled(true);
		inputText.setMovementMethod(new ScrollingMovementMethod());		
	}

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.debug_database_title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save query results
        outState.putStringArrayList("data", data);
    }

    private void executeQuery(String query) {
        if (listAdapter != null) {
            listAdapter.clear();
        }

        if (getListView() != null) {
            // The list is hidden while the query runs. showResults shows it again with the new
            // rows.
            setListShown(false);
        }

        String trimmedQuery = query.trim();

        if (trimmedQuery.matches("^([sS])([eE])([lL])([eE])([cC])([tT])(.|\n)*") ||
                trimmedQuery.matches("^([pP])([rR])([aA])([gG])([mM])([aA])(.|\n)*")) {  // query is a SELECT or PRAGMA
            RadioButton eventContextRadioButton = getView().findViewById(R.id.choice_event);
            // An unchecked event choice means the query runs against the app database.
            String contextType = eventContextRadioButton.isChecked() ?
                    DBContext.DBContextType.EVENT.name() : DBContext.DBContextType.APP.name();  // which database to query against?

            DatabaseQueryTask queryTask = new DatabaseQueryTask();
            // Argument order matters: doInBackground reads the query from index 0 and the context
            // name from index 1. The serial executor ends queries in the order they were started,
            // so the last one's rows are shown and sent.
            queryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trimmedQuery, contextType);
        } else {  // show an empty result for any other query
            showResults(new ArrayList<>(0));
        }
    }

    private void showResults(ArrayList<String> result) {
        // load new data
        if (listAdapter != null) {
            listAdapter.clear();
            listAdapter.addAll(result);
            // The field now points at the result list, so that list is what gets saved for
            // restoring.
            data = result;
        }

        // Show list only while the view exists; a query can end after the user left the screen.
        if (getView() != null) {
            setListShown(true);
        }
    }

    private class DatabaseQueryTask extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... query) {
            // Each query fills its own list, which onPostExecute hands to sendResults. A
            // RuntimeException keeps the rows formatted before it and adds its message as a row.
            ArrayList<String> rows = new ArrayList<>();
            String queryStr = query[0];
            String contextStr = query[1];
            
            try {
                List<ContentValues> resultsList = new DatabaseQueryHelper().resultsForQuery(
                        queryStr, null,
                        contextStr.equals(DBContext.DBContextType.EVENT.name()) ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP,
                        500);

                StringBuilder resultLine = new StringBuilder();

                for (ContentValues contentValues : resultsList) {
                    // Each row becomes one list entry of "key : value" lines. For example, columns
                    // id=1 and name=x give "id : 1\nname : x", in keySet iteration order.
                    resultLine.setLength(0);    // clear buffer to store string representation of another result
                    
                    for (String key : contentValues.keySet()) {
                        Object value = contentValues.get(key);
                        
                        if (resultLine.length() > 0) {
                            resultLine.append("\n" + key + " : " + value);
                        } else {
                            resultLine.append(key + " : " + value);
                        }
                    }

                    rows.add(resultLine.toString());
                }

                return rows;
            } catch (RuntimeException rex) {
                rows.add("Error : " + rex.getMessage());
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            resultsInArray = result;
            showResults(result);
        }
    }
}
