/*
 * Drives a place search box. Typed text of three or more characters triggers a Places autocomplete
 * request after a pause, and the returned predictions fill a RecyclerView. Tapping a row fetches
 * that place's coordinates and hands them to the planner activity as a labelled marker. The
 * predictions list is shared by reference with the adapter, so results are shown by mutating that
 * list and calling notifyDataSetChanged. A pending search Runnable on a main-thread Handler is
 * replaced on every qualifying keystroke, and the keyboard's search action runs the query at once.
 */
package mission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.nortevo.maven.AWM.WaypointMissionPlannerActivity;
import com.nortevo.maven.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceSearchView {

    private Context context;
    private WaypointMissionPlannerActivity activity;


    private EditText searchField;
    private RecyclerView resultsList;
    private ProgressBar progressBar;
    /**
     * Bound to the main looper, so debounced searches and the UI changes they cause run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last scheduled search, kept so the next keystroke can cancel it before it fires.
     */
    private Runnable pendingSearch;

    private PlacesClient placesClient;
    /**
     * The same list instance the adapter reads. It is cleared and refilled in place and never
     * reassigned, so the adapter always sees current data.
     */
    private List<AutocompletePrediction> predictions;
    private PredictionAdapter adapter;

    public PlaceSearchView(Context context, View rootView, WaypointMissionPlannerActivity actv) {
        this.context = context;

        activity = actv;
        searchField = rootView.findViewById(R.id.searchEditText);
        progressBar = rootView.findViewById(R.id.searchProgressBar);
        resultsList = rootView.findViewById(R.id.searchResultsRecyclerView);

        // Skips initialization when the SDK is already set up, so building a second instance only
        // creates a new client.
        if (!Places.isInitialized()) {
            Places.initialize(context, context.getString(R.string.google_maps_key));
        }
        placesClient = Places.createClient(context);

        predictions = new ArrayList<>();
        // fetchPlace is the row-click callback, so a tap leads straight to a details request for
        // that prediction.
        adapter = new PredictionAdapter(predictions, this::fetchPlace);
        resultsList.setLayoutManager(new LinearLayoutManager(context));
        resultsList.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "par" and then "pari" within 2.5 s cancels the "par" search, and
                // only "pari" is sent, 2500 ms after the last key. Below three characters only the
                // spinner is hidden, and a search that is already scheduled stays scheduled.
                if (s.length() >= 3) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Debounce: only search once typing has paused
                    if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                    // s.toString() runs when the Runnable fires, not when it is posted.
                    pendingSearch = () -> searchPlaces(s.toString());
                    handler.postDelayed(pendingSearch, 2500);

                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchField.setOnEditorActionListener(this::onEditorAction);

    }


    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search action skips the delay and queries the current text immediately. Any
        // debounced search still pending stays scheduled.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchPlaces(searchField.getText().toString());
            hideKeyboard();
            // Returning true marks the action as consumed. Other actions return false so the
            // default editor handling still runs.
            return true;
        }
        return false;
    }

    private void fetchPlace(AutocompletePrediction prediction) {
        // Requests only LAT_LNG, the single field onPlaceFetched reads.
        FetchPlaceRequest placeRequest = FetchPlaceRequest.builder(
                prediction.getPlaceId(), Arrays.asList(Place.Field.LAT_LNG)).build();

        // Only success is handled; a failed fetch changes nothing on screen.
        placesClient.fetchPlace(placeRequest).addOnSuccessListener(response -> onPlaceFetched(prediction, response));
    }

    private void searchPlaces(String query) {
        // Needed for the immediate path from onEditorAction, which bypasses the length check in
        // onTextChanged. A short query empties the list instead of sending a request.
        if (query.length() < 3) {
            predictions.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            return;
        }

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setQuery(query)
                .build();

        // Task listeners added without an executor run on the main thread, so the callbacks may
        // touch the list and the spinner directly.
        placesClient.findAutocompletePredictions(request).addOnSuccessListener(this::onPredictionsFound)
                .addOnFailureListener(this::onSearchFailed);
    }

    private void onPlaceFetched(AutocompletePrediction prediction, FetchPlaceResponse response) {
        LatLng latLng = response.getPlace().getLatLng();
        // A null LatLng skips the marker and leaves the keyboard open.
        if (latLng != null) {
            // getFullText(null) gives the text without style spans, and that text becomes the
            // marker label.
            activity.showLocationMarker(latLng, prediction.getFullText(null).toString());
            hideKeyboard();
        }
    }

    private void onPredictionsFound(FindAutocompletePredictionsResponse response) {
        predictions.clear();
        // Each response replaces the whole list rather than adding to it.
        predictions.addAll(response.getAutocompletePredictions());
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    private void onSearchFailed(Exception e) {
        // The exception is dropped. Only the spinner is hidden, and earlier predictions stay
        // visible.
        progressBar.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, hence the check before hiding.
        if (imm != null) imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }


    /**
     * Renders each prediction's full text in one row and reports taps through
     * OnPredictionClickListener. It holds the caller's list, not a copy.
     */
    private static class PredictionAdapter extends RecyclerView.Adapter<PredictionAdapter.PredictionViewHolder> {

        public interface OnPredictionClickListener {
            void onPredictionClick(AutocompletePrediction prediction);
        }

        private final List<AutocompletePrediction> predictions;
        private final OnPredictionClickListener listener;

        public PredictionAdapter(List<AutocompletePrediction> predictions, OnPredictionClickListener listener) {
            this.predictions = predictions;
            this.listener = listener;
        }

        private void notifyClick(AutocompletePrediction prediction, View view) {
            listener.onPredictionClick(prediction);
        }

        @Override
        public void onBindViewHolder(@NonNull PredictionViewHolder holder, int position) {
            AutocompletePrediction prediction = predictions.get(position);
            holder.textView.setText(prediction.getFullText(null));

            // The listener is set on every bind because a recycled row still carries the listener
            // for its previous prediction.
            holder.itemView.setOnClickListener(v -> notifyClick(prediction, v));
        }

        @NonNull
        @Override
        public PredictionAdapter.PredictionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_suggestion, parent, false);
            return new PredictionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return predictions.size();
        }

        static class PredictionViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            PredictionViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.suggestionText);
            }
        }
    }


}
