/*
 * Drives the action panel for one mission node: a RecyclerView list of the node's actions and a
 * configuration view with two NumberPickers, shown one at a time. The node keeps its actions as
 * two parallel index lists, getIndexesA for the action kind and getIndexesB for the parameter
 * index, and the adapter's rows mirror them position for position. A row tap opens that entry for
 * editing, the add button opens a blank configuration, OK writes back through saveAction, delete
 * removes, and long-press drags swap entries; every change ends by calling
 * activity.onMissionActionsChanged. setMission must be called before any of these, since they all
 * read mission.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortevo.maven.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mission.TrackNode;

import app.util.DegreeLabels;

public class ActionConfigurator {
    private Context context;
    private WaypointMissionPlannerActivity activity;
    private LinearLayout actionListLayout;
    private LinearLayout configurationLayout;
    private RecyclerView actionRecyclerView;
    private NumberPicker actionPicker, parameterPicker;
    /**
     * Display names in action order; an action value indexes this array and the icon table in
     * ActionViewHolder, and is also the key into parameterOptions, so all of them must keep the
     * same order of six.
     */
    private String[] actionNames;
    /**
     * Parameter labels for each action, keyed by action value; a stored parameter value is an
     * index into the matching array.
     */
    private Map<Integer, String[]> parameterOptions;
    /**
     * Position being edited in the configuration view, or -1 while configuring a new action;
     * saveAction and removeSelectedAction branch on it and reset it afterwards.
     */
    private int editingIndex = -1;
    private ActionAdapter adapter;
    /**
     * Node whose getIndexesA and getIndexesB lists this class reads and edits in place; null until
     * setMission is called.
     */
    private TrackNode mission;


    public ActionConfigurator(Context context, View view, WaypointMissionPlannerActivity activity) {
        this.context = context;
        this.activity = activity;

        // Initialize UI elements
        actionNames = new String[]{
                context.getString(R.string.stay_for),
                context.getString(R.string.take_photo),
                context.getString(R.string.start_recording),
                context.getString(R.string.stop_recording),
                context.getString(R.string.rotate_aircraft),
                context.getString(R.string.tilt_camera)
        };

        actionListLayout = view.findViewById(R.id.actionListLayout);
        configurationLayout = view.findViewById(R.id.configurationLayout);
        actionRecyclerView = view.findViewById(R.id.actionRecyclerView);
        actionPicker = view.findViewById(R.id.actionPicker);
        parameterPicker = view.findViewById(R.id.parameterPicker);
        parameterOptions = DegreeLabels.getParameterMap();

        // Initialize buttons in the XML
        Button closeButton = view.findViewById(R.id.closeButton);
        Button closeButton2 = view.findViewById(R.id.closeButton2);
        Button closeButton3 = view.findViewById(R.id.closeButton3);
        Button closeButton4 = view.findViewById(R.id.closeButton4);
        Button closeButton5 = view.findViewById(R.id.closeButton5);
        Button addActionButton = view.findViewById(R.id.addActionButton);
        Button deleteActionButton = view.findViewById(R.id.deleteActionButton);
        Button okButton = view.findViewById(R.id.okButton);

        // Close the panel
        closeButton.setOnClickListener(v -> {
            activity.hidePanelC();
        });
        // Close the panel
        closeButton2.setOnClickListener(v -> {
            activity.hidePanelC();
        });
        // Close the panel
        closeButton3.setOnClickListener(v -> {
            activity.hidePanelC();
        });
        // Close the panel
        closeButton4.setOnClickListener(v -> {
            activity.hidePanelC();
        });
        // Close the panel
        closeButton5.setOnClickListener(v -> {
            activity.hidePanelC();
        });
        // Add opens a blank configuration, while delete and OK act on whatever editingIndex holds
        // at that moment.
        addActionButton.setOnClickListener(this::onAddActionClicked);
        deleteActionButton.setOnClickListener(this::onDeleteActionClicked);
        okButton.setOnClickListener(this::onOkClicked);

        // Row taps arrive here with the row's item and position and open the configuration view in
        // edit mode.
        adapter = new ActionAdapter(new ActionSelectedListener() {
            @Override
            public void onActionSelected(ActionItem action, int position) {
                showConfiguration(action, position);
            }
        });

        actionRecyclerView.setAdapter(adapter);
        actionRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Attaching the helper enables long-press vertical drags, which reorder the data through
        // ActionAdapter.onItemMove.
        ActionTouchCallback callback = new ActionTouchCallback(adapter);
        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(actionRecyclerView);

        // Setup NumberPickers
        configurePicker(actionPicker, -1);
        configurePicker(parameterPicker, -1);
    }

    /**
     * Switches to the configuration view and fills both pickers either from the stored pair at
     * position (action non-null) or with defaults for a new action.
     */
    private void showConfiguration(ActionItem action, int position) {
        // Hide the RecyclerView and show the configurationLayout
        actionListLayout.setVisibility(View.GONE);
        configurationLayout.setVisibility(View.VISIBLE);

        // Set up the pickers
        actionPicker.setMinValue(0);
        actionPicker.setMaxValue(actionNames.length - 1);
        actionPicker.setDisplayedValues(actionNames);
        actionPicker.setOnValueChangedListener(this::onActionPickerChanged);

        int value;

        TextView title = configurationLayout.findViewById(R.id.configurationTitle);

        if (action != null) {
            // Existing action: editing
            Log.d("actionDebug", "action not null " + action);
            editingIndex = position;

            // Reads the stored pair at the tapped position; this relies on the adapter rows and
            // both index lists sharing positions.
            value = mission.getIndexesA().get(position);
            // setValue does not fire the change listener, so the next line rebuilds the parameter
            // range for the stored action explicitly. It must run before the stored parameter is
            // applied, or the picker could still hold the previous action's range and clamp the
            // value.
            actionPicker.setValue(value);
            updateParameterPicker(value); // Update under the hood

            value = mission.getIndexesB().get(position);
            parameterPicker.setValue(value);

            // Titles are 1-based: editing position 0 shows the configure_action_n text followed by
            // 1.
            title.setText(activity.getString(R.string.configure_action_n) + (editingIndex + 1));
        } else {
            // New action: default settings
            Log.d("actionDebug", "action null " + action);
            editingIndex = -1;
            actionPicker.setValue(0);
            updateParameterPicker(0); // Update under the hood

            // A new action will be appended at the end, so with three stored actions the title
            // ends in 4.
            value = mission.getIndexesA().size() + 1;
            title.setText(activity.getString(R.string.configure_action_n) + value);
        }
    }

    /**
     * Loads the parameter picker with the labels for the given action value and applies that
     * action's default; an action with no entry in parameterOptions leaves the picker unchanged.
     */
    private void updateParameterPicker(int selection) {
        Log.d("actionDebug", "updateParameterPicker " + selection);

        String[] params = parameterOptions.get(selection);
        if (params != null) {
            parameterPicker.setMinValue(0);
            // NumberPicker rejects displayed values shorter than max - min + 1, so when the range
            // shrinks the max is lowered first, and when it grows the labels go in first. For
            // example, going from a range of 0 to 9 down to four labels, setting the labels first
            // would throw.
            if ((params.length-1) < parameterPicker.getMaxValue()) {
                parameterPicker.setMaxValue(params.length - 1);
                parameterPicker.setDisplayedValues(params);
            } else {
                parameterPicker.setDisplayedValues(params);
                parameterPicker.setMaxValue(params.length - 1);
            }

            // Default values for specific actions
            switch (selection) {
                case 0, 1, 2, 3:
                    parameterPicker.setValue(0);
                    break;
                case 4:  // rotate aircraft
                    parameterPicker.setValue(180);
                    break;
                case 5:  // tilt camera
                    parameterPicker.setValue(60);
                    break;
            }
        }
    }

    /**
     * Deletes the edited entry at the same position from both index lists and the adapter, which
     * keeps them parallel. When a new action is being configured nothing is removed, but the view
     * still returns to the list and the activity is still notified.
     */
    private void removeSelectedAction() {
        if (editingIndex != -1) {
            // Remove the action from mission indexes
            mission.getIndexesA().remove(editingIndex);
            mission.getIndexesB().remove(editingIndex);

            // Remove from adapter (list)
            adapter.removeItem(editingIndex);

            editingIndex = -1;
        }
        // Switches back
        showActionList();
        activity.onMissionActionsChanged();
    }

    private void onAddActionClicked(View v) {
        showConfiguration(null, -1);  // Open configurator for a new action
    }

    private void onDeleteActionClicked(View v) {
        removeSelectedAction();
    }

    private void onOkClicked(View v) {
        saveAction();
    }

    private void onActionPickerChanged(NumberPicker picker, int oldVal, int newVal) {
        // Update the parameter picker based on the selected action
        updateParameterPicker(newVal);
    }

    /**
     * Reads both pickers and writes the pair either as a new last entry or over the edited
     * position; the row text is the action name, a space, then the parameter label.
     */
    private void saveAction() {
        int actionValue = actionPicker.getValue();
        int parameterValue = parameterPicker.getValue();
        String actionName = actionNames[actionValue];
        // The label comes from the same parameterOptions array that updateParameterPicker loaded
        // into the picker for this action.
        String label = parameterOptions.get(actionValue)[parameterValue];

        if (editingIndex == -1) {
            // Add new action
            mission.getIndexesA().add(actionValue);
            mission.getIndexesB().add(parameterValue);

            adapter.addItem(new ActionItem(actionValue, actionName + " " + label));
        } else {
            // Update existing action
            mission.getIndexesA().set(editingIndex, actionValue);
            mission.getIndexesB().set(editingIndex, parameterValue);

            adapter.updateItem(editingIndex, new ActionItem(actionValue, actionName + " " + label));
        }

        editingIndex = -1; // Reset after saving

        // Return to the action list
        showActionList();
        activity.onMissionActionsChanged();
    }

    /**
     * Turns off wrap-around and blocks the pickers' inner text field from taking focus, so values
     * change only by scrolling.
     */
    private void configurePicker(NumberPicker picker, int emptyMessageId) {
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Binds the node and rebuilds every row from its two index lists, which must be the same
     * length and hold values valid for actionNames and parameterOptions. For example, A=[1] and
     * B=[0] become one row: the take_photo name, a space, and label 0 of action 1.
     */
    public void setMission(TrackNode mission) {
        this.mission = mission;

        List<ActionItem> items = new ArrayList<>();
        int action, parameter;
        for (int i = 0; i < mission.getIndexesA().size(); i++) {
            action = mission.getIndexesA().get(i);
            parameter = mission.getIndexesB().get(i);
            String actionName = actionNames[action];
            String label = parameterOptions.get(action)[parameter];
            items.add(new ActionItem(action, actionName + " " + label));
        }

        // The adapter keeps this new list as its backing list from now on.
        adapter.setItems(items);
    }

    // Method to show the main action list
    public void showActionList() {
        actionListLayout.setVisibility(View.VISIBLE);
        configurationLayout.setVisibility(View.GONE);
    }

    /**
     * Row model: the action value picks the icon, and the description is the whole row text.
     */
    public static class ActionItem {
        private int action;
        private String description;

        public ActionItem(int action, String description) {
            this.action = action;
            this.description = description;
        }

        public int getAction() {
            return action;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Holds the row items, which must stay in step with the mission's index lists; dragging edits
     * both the items and those lists.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements ItemMoveAdapter {
        private List<ActionItem> items = new ArrayList<>();
        private ActionSelectedListener listener;

        public ActionAdapter(ActionSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * Only the new last position is notified, so RecyclerView animates a single insertion.
         */
        public void addItem(ActionItem item) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        public void removeItem(int position) {
            // Out-of-range positions are ignored, here and in updateItem.
            if (position >= 0 && position < items.size()) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }

        public void updateItem(int position, ActionItem newItem) {
            if (position >= 0 && position < items.size()) {
                items.set(position, newItem);
                notifyItemChanged(position);
            }
        }

        /**
         * Replaces the list reference and redraws every row, since nothing tells which rows
         * differ.
         */
        public void setItems(List<ActionItem> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_action_configurator, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            ActionItem currentItem = items.get(position);
            holder.bind(currentItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ActionViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            public ActionViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.actionIcon);
                label = itemView.findViewById(R.id.actionText);

                itemView.setOnClickListener(this::onItemClicked);
            }

            /**
             * Maps an action value 0 to 5 to its drawable, in the same order as actionNames; a
             * value outside that range throws ArrayIndexOutOfBoundsException.
             */
            private int iconResourceFor(int action) {
                int[] iconResource = {
                        R.drawable.pause,
                        R.drawable.cameraaction,
                        R.drawable.videostartaction,
                        R.drawable.videostopaction,
                        R.drawable.droneyawicon,
                        R.drawable.cameratiltnew,
                };
                return iconResource[action];
            }

            private void onItemClicked(View view) {
                // The position is NO_POSITION while the row is being removed or laid out again,
                // and the tap is then dropped.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Notify listener of the selected action and its position
                    listener.onActionSelected(items.get(adapterPosition), adapterPosition);
                }
            }

            // Bind data to the view holder
            public void bind(ActionItem item) {
                icon.setImageResource(iconResourceFor(item.getAction()));
                label.setText(item.getDescription());
            }
        }

        /**
         * ItemTouchHelper calls this once for each position change during a drag, so a long drag
         * becomes a chain of swaps: moving row 0 past row 1 to row 2 swaps (0,1) and then (1,2).
         * Each swap updates getIndexesA, getIndexesB and items together, so they stay parallel,
         * and the activity is notified at every step.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            int temp;
            // Get the values from the original lists
            temp = mission.getIndexesA().get(fromPosition);
            mission.getIndexesA().set(fromPosition, mission.getIndexesA().get(toPosition));
            mission.getIndexesA().set(toPosition, temp);
            temp = mission.getIndexesB().get(fromPosition);
            mission.getIndexesB().set(fromPosition, mission.getIndexesB().get(toPosition));
            mission.getIndexesB().set(toPosition, temp);

            // Swap the objects in the list.
            Collections.swap(items, fromPosition, toPosition);

            // Notify the adapter that the item has moved.
            notifyItemMoved(fromPosition, toPosition);

            activity.onMissionActionsChanged();

            return true;
        }

        @Override
        public void onDragFinished(RecyclerView.ViewHolder viewHolder) {
        }
    }

    /**
     * Callback from a tapped row to ActionConfigurator with the row's item and its adapter
     * position.
     */
    public interface ActionSelectedListener {
        void onActionSelected(ActionItem action, int adapterPosition);
    }

    /**
     * Lets ActionTouchCallback drive reordering through this interface instead of through
     * ActionAdapter itself.
     */
    public interface ItemMoveAdapter {
        void onDragFinished(RecyclerView.ViewHolder viewHolder);
        boolean onItemMove(int fromPosition, int toPosition);
    }

    public class ActionTouchCallback extends ItemTouchHelper.Callback {
        private final ItemMoveAdapter adapter;

        public ActionTouchCallback(ItemMoveAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true; // Enable drag by long-pressing
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false; // Disable swipe
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only up and down drags are allowed; together with isItemViewSwipeEnabled returning
            // false, the zero swipe flags keep rows from being swiped away.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0); // No swipe-to-the-side action
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The adapter has already moved the data and notified the view, so the move is always
            // reported as done.
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true; // Indicate item was moved
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Swiping disabled
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // clearView runs when a drag and its settle animation end; super runs first to reset
            // the row's drag styling before the adapter's hook is called.
            super.clearView(recyclerView, viewHolder);
            adapter.onDragFinished(viewHolder); // Finalize drag
        }
    }
}
