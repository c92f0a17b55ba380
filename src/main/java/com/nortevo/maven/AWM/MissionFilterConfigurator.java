/*
 * Drives the mission-list filter panel: two RecyclerViews list tag and location names, a click
 * toggles a row's selection, and an AND/OR radio pair sets the activity's isFiltroTagsInOR flag. Each
 * adapter keeps its names plus a set of selected positions; every change updates the count label
 * for that list and calls notifyFilterChanged, which turns positions back into names and hands
 * both lists to the activity's applyFilterSelection. Because selections are stored as positions,
 * restoreFilters must load the full name lists before setFilters applies saved names. Both panel
 * buttons only hide the panel.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortevo.maven.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MissionFilterConfigurator {
    private Context context;
    private RecyclerView tagsRecyclerView;
    private RecyclerView locationsRecyclerView;
    private TextView tagLabel;
    private TextView locationLabel;
    private TagsAdapter tagsAdapter;
    private LocationsAdapter locationsAdapter;
    private WaypointMissionListActivity activity;
    private FilterChangeListener filterListener;

    /**
     * Checking either button writes activity.isFiltroTagsInOR and sends a filter update; setMatchMode
     * drives them from outside.
     */
    RadioButton andRadio, orRadio;


    public MissionFilterConfigurator(Context context, View view, WaypointMissionListActivity activity) {
        this.context = context;
        this.activity = activity;
        this.tagsRecyclerView = view.findViewById(R.id.tagsFilterRecyclerView);
        this.tagLabel = view.findViewById(R.id.tagFilterLabelValue);
        this.locationsRecyclerView = view.findViewById(R.id.locationsFilterRecyclerView);
        this.locationLabel = view.findViewById(R.id.locationFilterLabelValue);
        ImageButton filterButton = view.findViewById(R.id.filterButton);
        Button okButton = view.findViewById(R.id.okFilterButton);
        // The filter button and the OK button act the same way: each only hides the activity's
        // filter panel.
        filterButton.setOnClickListener(v -> onFilterClick(activity, v));
        okButton.setOnClickListener(v -> onOkClick(activity, v));
        // Toggles reach the activity through notifyFilterChanged, which the view holders call
        // directly, not through these listeners.
        tagsAdapter = new TagsAdapter(new TagSelectionListener() {
            @Override
            public void onItemToggled(String tag, int position) {
            }
        });

        locationsAdapter = new LocationsAdapter(new LocationSelectionListener() {
            @Override
            public void onItemToggled(String location, int position) {
            }
        });


        tagsRecyclerView.setAdapter(tagsAdapter);
        // Each list gets a vertical LinearLayoutManager; a RecyclerView with no layout manager
        // shows no rows.
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        locationsRecyclerView.setAdapter(locationsAdapter);
        locationsRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Every filter change is forwarded to the activity's applyFilterSelection with the
        // selected tag and location names.
        filterListener = this.activity::applyFilterSelection;



        this.andRadio = view.findViewById(R.id.radio_tagFilter_AND);
        this.orRadio = view.findViewById(R.id.radio_tagFilter_OR);
        // These listeners are attached only after both adapters and filterListener exist, because
        // a check change calls notifyFilterChanged, which reads all three.
        andRadio.setOnCheckedChangeListener((v, b) -> this.onAndChecked(this.activity, v, b));
        orRadio.setOnCheckedChangeListener((v, b) -> this.onOrChecked(this.activity, v, b));
    }

    private static void onFilterClick(WaypointMissionListActivity activity, View v) {

        activity.hideFilterPanel();
    }

    private static void onOkClick(WaypointMissionListActivity activity, View v) {
        activity.hideFilterPanel();
    }

    /**
     * The change listener also runs when this button becomes unchecked; the b guard lets only the
     * checked state act, so AND sets isFiltroTagsInOR to false and refreshes the filter once.
     */
    private void onAndChecked(WaypointMissionListActivity activity, CompoundButton v, boolean b) {
        if (b) {
            activity.isFiltroTagsInOR = false;
            notifyFilterChanged();
        }
    }

    /**
     * Mirror of onAndChecked: only a check, not an uncheck, sets isFiltroTagsInOR to true and refreshes
     * the filter.
     */
    private void onOrChecked(WaypointMissionListActivity activity, CompoundButton v, boolean b) {
        if (b) {
            activity.isFiltroTagsInOR = true;
            notifyFilterChanged();
        }
    }

    private void resetState() {

    }

    /**
     * Shape of the callback bound to applyFilterSelection; both lists carry names, not positions.
     */
    public interface FilterChangeListener {
        void onFilterChanged(List<String> selectedTags, List<String> selectedLocations);
    }

    private void collectSelectedTags() {
        // Raccoglie i tags selezionati
        Set<Integer> selectedPositions = tagsAdapter.getSelectedPositions();
        List<String> selectedTags = new ArrayList<>();

        for (int position : selectedPositions) {
            selectedTags.add(tagsAdapter.getTag(position));
        }
    }

    private void collectSelectedLocations() {
        // Raccoglie le locations selezionate
        Set<Integer> selectedPositions = locationsAdapter.getSelectedPositions();
        List<String> selectedLocations = new ArrayList<>();

        for (int position : selectedPositions) {
            selectedLocations.add(locationsAdapter.getLocation(position));
        }
    }


    /**
     * CompoundButton.setChecked fires the change listener only when the state actually changes, so
     * this updates isFiltroTagsInOR and notifies the activity unless that button was already checked; a
     * null argument throws when unboxed.
     */
    public void setMatchMode(Boolean matchAnyTag) {
        if (matchAnyTag)
            orRadio.setChecked(true);
        else
            andRadio.setChecked(true);
    }










    public interface TagSelectionListener {
        void onItemToggled(String tag, int position);
    }

    public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {
        /**
         * Names shown as rows, replaced wholesale by setTags.
         */
        private List<String> tags = new ArrayList<>();
        /**
         * Indices into tags of the selected rows, meaningful only against the current tags list.
         */
        private Set<Integer> selectedPositions = new HashSet<>();
        private TagSelectionListener listener;

        public TagsAdapter(TagSelectionListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tag, parent, false);
            return new TagViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
            // Selection is looked up by position on every bind, so a recycled row always gets its
            // highlight recomputed.
            holder.bind(tags.get(position), position, selectedPositions.contains(position));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        /**
         * Returns the live set, not a copy, so callers see later toggles.
         */
        public Set<Integer> getSelectedPositions() {
            return selectedPositions;
        }
        /**
         * Maps positions back to names; the order follows the HashSet's iteration, not necessarily
         * the display order.
         */
        public List<String> getSelectedTags() {
            List<String> selectedTags = new ArrayList<>();
            for (int position : selectedPositions) {
                selectedTags.add(tags.get(position));
            }
            return selectedTags;
        }

        public String getTag(int position) {
            return tags.get(position);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            TextView tagTextView;

            public TagViewHolder(@NonNull View itemView) {
                super(itemView);
                tagTextView = itemView.findViewById(R.id.tagText);
                // The listener is set once per holder and reads the row's position at click time,
                // so recycling the holder onto another row needs no new listener.
                itemView.setOnClickListener(v -> onItemClick(v));
            }

            private void onItemClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION comes back when the row is no longer tied to adapter data, such as
                // during removal; such clicks are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    // A selected tag is always deselected; an unselected one is added only while
                    // fewer than 10 are selected, so with 10 selected an 11th click changes
                    // nothing yet still runs the updates below. Set.remove takes an Object, so the
                    // int is boxed and removed by value.
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position);
                    } else if (selectedPositions.size() < 10) {
                        selectedPositions.add(position);
                    }
                    // Order: redraw this row, update the count label, then send both name lists to
                    // the activity through notifyFilterChanged.
                    notifyItemChanged(position);
                    updateTagLabel(selectedPositions.size());
                    listener.onItemToggled(tags.get(position), position);
                    notifyFilterChanged();
                }
            }


            public void bind(String tag, int position, boolean isSelected) {
                tagTextView.setText(tag);
                // Both branches set a colour because rows are recycled; a row that was highlighted
                // must be reset when rebound unselected.
                itemView.setBackgroundColor(isSelected ? Color.parseColor("#FF3EC759") : Color.TRANSPARENT);
            }
        }


        public void setTags(List<String> tags) {
            // Copies the incoming list so later changes to the caller's list don't alter the rows;
            // selectedPositions is not touched here.
            this.tags = new ArrayList<>(tags);
            notifyDataSetChanged();
        }
        /**
         * Resolves each name to its first index in the current tags list, so setTags must run
         * first; unknown names are dropped, e.g. [a, x] against tags [a, b] selects only position
         * 0. No limit of 10 applies on this path, and notifyFilterChanged is not called.
         */
        public void setSelectedTags(List<String> selectedTags) {
            selectedPositions.clear();
            for (String tag : selectedTags) {
                int index = tags.indexOf(tag);
                if (index >= 0) {
                    selectedPositions.add(index);
                }
            }
            updateTagLabel(selectedPositions.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Shows R.string.any when nothing is selected, otherwise the count, e.g. three selected tags
     * show 3.
     */
    private void updateTagLabel(int selectedCount) {
        if (selectedCount == 0) {
            tagLabel.setText(R.string.any);
        } else {
            tagLabel.setText(String.valueOf(selectedCount));
        }
        logSelectedTags();
        collectSelectedTags();
    }

    /**
     * Debug log of the selected tag names, resolved from positions on every tag label update.
     */
    private void logSelectedTags() {
        Set<Integer> selectedPositions = tagsAdapter.getSelectedPositions();
        List<String> selectedTags = new ArrayList<>();

        for (int position : selectedPositions) {
            selectedTags.add(tagsAdapter.getTag(position));
        }

        Log.d("TagsConfigurator", "Selected tags: " + selectedTags);
    }


    public interface LocationSelectionListener {
        void onItemToggled(String location, int position);
    }

    /**
     * Same structure as TagsAdapter but for locations, with no limit on how many may be selected;
     * rows reuse the item_tag layout and its tagText view.
     */
    public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.LocationViewHolder> {
        private List<String> locations = new ArrayList<>();
        private Set<Integer> selectedPositions = new HashSet<>();
        private LocationSelectionListener listener;

        public LocationsAdapter(LocationSelectionListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tag, parent, false);
            return new LocationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
            holder.bind(locations.get(position), position, selectedPositions.contains(position));
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        public void setLocations(List<String> locations) {
            this.locations = new ArrayList<>(locations);
            notifyDataSetChanged();
        }

        public Set<Integer> getSelectedPositions() {
            return selectedPositions;
        }

        public String getLocation(int position) {
            return locations.get(position);
        }

        /**
         * Flips one position and redraws that row; the label update and filter notification are
         * left to the caller, as onItemClick does.
         */
        public void toggleSelection(int position) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }
            notifyItemChanged(position);
        }

        /**
         * Resolves names against the current locations list in the same way as setSelectedTags, so
         * setLocations must run first; the activity is not notified.
         */
        public void setSelectedLocations(List<String> selectedLocations) {
            selectedPositions.clear();
            for (String location : selectedLocations) {
                int index = locations.indexOf(location);
                if (index >= 0) {
                    selectedPositions.add(index);
                }
            }
            updateLocationLabel(selectedPositions.size());
            notifyDataSetChanged();
        }

        /**
         * Positions mapped back to names, in the set's iteration order.
         */
        public List<String> getSelectedLocations() {
            List<String> selectedLocations = new ArrayList<>();
            for (int position : selectedPositions) {
                selectedLocations.add(locations.get(position));
            }
            return selectedLocations;
        }




        public class LocationViewHolder extends RecyclerView.ViewHolder {
            TextView locationTextView;

            public LocationViewHolder(@NonNull View itemView) {
                super(itemView);
                locationTextView = itemView.findViewById(R.id.tagText);
                itemView.setOnClickListener(v -> onItemClick(v));
            }

            private void onItemClick(View v) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Order: toggle, update the location count label, then send both selections to
                    // the activity through notifyFilterChanged.
                    toggleSelection(position);
                    updateLocationLabel(selectedPositions.size());
                    listener.onItemToggled(locations.get(position), position);
                    notifyFilterChanged();
                }
            }

            public void bind(String location, int position, boolean isSelected) {
                locationTextView.setText(location);
                itemView.setBackgroundColor(isSelected ? Color.parseColor("#FF3EC759") : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Reads both adapters fresh, so a change to either list sends the full current tag and
     * location selection together.
     */
    private void notifyFilterChanged() {
        List<String> selectedTags = tagsAdapter.getSelectedTags();
        List<String> selectedLocations = locationsAdapter.getSelectedLocations();

        if (filterListener != null) {
            filterListener.onFilterChanged(selectedTags, selectedLocations);
        } else {
            Log.e("MissionFilterConfigurator", "Filter change listener is null");
        }
    }

    /**
     * Zero selected shows R.string.all, otherwise the count.
     */
    private void updateLocationLabel(int selectedCount) {
        if (selectedCount == 0) {
            locationLabel.setText(R.string.all);
        } else {
            locationLabel.setText(String.valueOf(selectedCount));
        }
        logSelectedLocations();
        collectSelectedLocations();
    }

    private void logSelectedLocations() {
        Set<Integer> selectedPositions = locationsAdapter.getSelectedPositions();
        List<String> selectedLocations = new ArrayList<>();

        for (int position : selectedPositions) {
            selectedLocations.add(locationsAdapter.getLocation(position));
        }

        Log.d("MissionFilterConfigurator", "Selected locations: " + selectedLocations);
    }

    /**
     * Applies saved selections by name; call after restoreFilters so names resolve against the
     * loaded lists. Labels update, but the activity is not notified.
     */
    public void setFilters(List<String> selectedTags, List<String> selectedLocations) {
        this.tagsAdapter.setSelectedTags(selectedTags);
        this.locationsAdapter.setSelectedLocations(selectedLocations);
    }

    /**
     * Loads the complete tag and location lists into the adapters and redraws them; run this
     * before setFilters.
     */
    public void restoreFilters(List<String> allTags, List<String> allLocations) {
        this.tagsAdapter.setTags(allTags);

        this.locationsAdapter.setLocations(allLocations);

        resetState();
    }

}
