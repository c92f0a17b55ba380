/*
 * Drives a panel where the user picks up to ten tags for the current mission from a scrolling list
 * and can add new tags through a dialog. The constructor binds the views, the close buttons and a
 * TagAdapter, and setTags then fills the adapter and reapplies the tags stored on
 * missionActivity.mission. The selection is kept as a set of list positions inside the adapter.
 * Every change goes through updateTagCount, which refreshes the counter label, logs the tags and
 * writes them back to the mission before notifying the activity. The mission must therefore exist
 * on the activity before setTags or any click.
 */
package com.nortevo.maven.AWM;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortevo.maven.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagsConfigurator {
    private RecyclerView tagsRecycler ;
    private TextView     tagsLabel ;
    private TagAdapter adapter;
    private Context context ;
    private WaypointMissionPlannerActivity missionActivity ;

    public TagsConfigurator(Context c,View v, WaypointMissionPlannerActivity activity)
    {
        this.context = c;
        this.missionActivity = activity ;

        ///New label tags
        tagsRecycler = v.findViewById(R.id.tagsRecyclerView);
        tagsLabel = v.findViewById(R.id.tagsLabelValue) ;
        Button button = v.findViewById(R.id.tagsCloseButton);
        Button button2 = v.findViewById(R.id.tagsCloseButton2);
        Button button3 = v.findViewById(R.id.tagsCloseButton3);
        Button button4 = v.findViewById(R.id.tagsCloseButton4);
        Button button5 = v.findViewById(R.id.tagsCloseButton5);

        // All five close buttons only ask the activity to hide the panel; nothing needs saving
        // here because selection changes are saved as they happen.
        button.setOnClickListener(view -> {
            activity.hidePanelF();
        });
        button2.setOnClickListener(view -> {
            activity.hidePanelF();
        });
        button3.setOnClickListener(view -> {
            activity.hidePanelF();
        });
        button4.setOnClickListener(view -> {
            activity.hidePanelF();
        });
        button5.setOnClickListener(view -> {
            activity.hidePanelF();
        });
        Button addTagButton = v.findViewById(R.id.addTagButton);
        addTagButton.setOnClickListener(view -> {
            // Lancia il dialog per aggiungere un nuovo tag
            onAddTagClicked(view);
        });

        // By the time a row click reaches onTagSelectionChanged, the adapter has already updated
        // and saved the selection.
        TagsConfigurator c2 = this ;
        adapter = new TagAdapter(new TagSelectionListener() {
            @Override
            public void onTagClicked(String tag, int position) {
                c2.onTagSelectionChanged() ;
            }
        });
        tagsRecycler.setAdapter(adapter);
        tagsRecycler.setLayoutManager(new LinearLayoutManager(c));
        //Fine inizializzazione tags
    }

    private void onAddTagClicked(View view) {
        // Logica chiamata quando viene premuto il pulsante "Aggiungi Tag"
        showAddTagDialog();
    }

    /**
     * Selection is stored as indices into tags, so it stays correct while tags are only appended
     * and must be rebuilt whenever the list is replaced.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder>
    {
        private List<String> tags = new ArrayList<>();
        private Set<Integer> selectedPositions = new HashSet<>();
        private TagSelectionListener listener;

        public TagAdapter(TagSelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Copies the list, so later changes to the caller's list do not show here;
         * selectedPositions is left untouched, so the caller must reapply the selection, as
         * TagsConfigurator.setTags does.
         */
        public void setTags(List<String> tags) {
            this.tags = new ArrayList<>(tags);
            notifyDataSetChanged();
        }

        /**
         * Appending keeps existing selected indices pointing at the same tags; the new row sits at
         * index size - 1.
         */
        public void addTag(String tag)
        {
            this.tags.add(tag) ;
            notifyItemInserted(tags.size() - 1);
        }
        /**
         * Returns the live set rather than a copy; its iteration order follows HashSet, not the
         * order on screen.
         */
        public Set<Integer> getSelectedPositions() {
            return selectedPositions;
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
            String tag = tags.get(position);
            boolean isSelected = selectedPositions.contains(position);
            holder.bind(tag, position, isSelected);
        }

        public String getTag(int pos)
        {
            return tags.get(pos);
        }
        /**
         * Maps each string to its first match in tags, drops strings not in the list and applies
         * no ten-tag cap. Because updateTagCount saves, the mission keeps only the matched tags:
         * with mission tags [a, x] and list [a, b], the mission ends with [a].
         */
        public void selectTags(List<String> selectedTags) {
            selectedPositions.clear();
            for (String tag : selectedTags) {
                int index = tags.indexOf(tag);
                if (index >= 0) {
                    selectedPositions.add(index);
                }
            }
            updateTagCount(selectedPositions.size()) ;
            notifyDataSetChanged();
        }
        /**
         * Flips one row with no ten-tag cap and no save, so the caller must check the count and
         * then call updateTagCount, as the OK handler does.
         */
        public  void toggleSelection(int pos) {
            if (selectedPositions.contains(pos)) {
                selectedPositions.remove(pos);
            } else {
                selectedPositions.add(pos);
            }
            notifyItemChanged(pos);
        }
        public class TagViewHolder extends RecyclerView.ViewHolder{
            TextView tagText;
            public TagViewHolder(@NonNull View itemView) {
                super(itemView);
                tagText = itemView.findViewById(R.id.tagText);
                itemView.setOnClickListener(this::onItemClicked);
            }

            /**
             * Clicks during removal or layout give NO_POSITION and are ignored. Deselecting always
             * works, but an eleventh selection is refused silently; the row is still redrawn and
             * the unchanged selection is saved and reported.
             */
            private void onItemClicked(View v) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position);
                    } else {
                        if(selectedPositions.size() < 10)
                            selectedPositions.add(position);
                    }
                    notifyItemChanged(position);
                    updateTagCount(selectedPositions.size()) ;
                    listener.onTagClicked(tags.get(position), position);
                }
            }


            public void bind(String tag, int position, boolean isSelected) {
                tagText.setText(tag);
                // The colour is set on every bind because recycled row views keep the previous
                // row's background.
                itemView.setBackgroundColor(isSelected ? Color.parseColor("#FF3EC759") : Color.TRANSPARENT);
            }
        }
    }
    public interface TagSelectionListener {
        void onTagClicked(String tag, int position);
    }

    /**
     * If the mission returns null, the selection set is cleared without saving to the mission.
     */
    private void loadSelectedTags() {
        // Carica i tags selezionati dall'oggetto Mission
        List<String> selectedTags = missionActivity.mission.getTags();
        if (selectedTags != null) {
            adapter.selectTags(selectedTags);
        } else {
            adapter.getSelectedPositions().clear();
            tagsLabel.setText(String.valueOf(0));
        }
    }
    private void logSelectedTags() {
        Set<Integer> selectedPositions = adapter.getSelectedPositions();
        List<String> selectedTags = new ArrayList<>();

        for (int position : selectedPositions) {
            selectedTags.add(adapter.getTag(position));
        }

        Log.d("TagsConfigurator", "Selected tags: " + selectedTags);
    }


    private void onTagSelectionChanged() {

    }

    /**
     * Replaces the mission's tag list wholesale, in set iteration order, then tells the activity
     * about the change.
     */
    private void saveSelectedTags()
    {
        Set<Integer> selectedPositions = adapter.getSelectedPositions();
        List<String> selectedTags = new ArrayList<>();
        for (int position : selectedPositions) {
            selectedTags.add(adapter.getTag(position));
        }
        missionActivity.mission.setTags(selectedTags);
        missionActivity.onMissionTagsChanged();

    }
    /**
     * Because the dialog is not cancelable, back and outside taps are ignored and only Cancel or
     * OK close it.
     */
    private void showAddTagDialog() {
        // Costruisci il dialog utilizzando il tuo layout personalizzato
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = missionActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_input_dialog, null);
        builder.setView(dialogView);

        // Imposta l'aspetto del dialog
        builder.setCancelable(false);

        // Ottieni i riferimenti agli elementi del layout
        EditText userInput = dialogView.findViewById(R.id.input_mission_name);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnOK = dialogView.findViewById(R.id.btn_ok);
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);

        // Imposta il titolo e il testo di input
        dialogTitle.setText(R.string.new_tag);
        userInput.setText("");
        userInput.setHint(R.string.enter_new_tag);

        // Crea l'AlertDialog
        AlertDialog dialog = builder.create();

        // Configura il pulsante Cancel
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel(); // Chiude il dialog senza salvare
            }
        });

        // Configura il pulsante OK
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commas become spaces, so "red,blue" is stored as "red blue". Input that is empty
                // after trimming adds nothing, but the dialog still closes, and the same text can
                // be added twice.
                String newTag = userInput.getText().toString().trim();
                if (newTag.contains(",")) {
                    newTag = newTag.replace(",", " ");
                }
                if (!newTag.isEmpty()) {
                    adapter.addTag(newTag); // Aggiungi il nuovo tag alla tua lista di tag
                    // With ten tags already selected, the new tag is added unselected.
                    if(adapter.getSelectedPositions().size() < 10) {
                        int pos = adapter.getItemCount() - 1;
                        adapter.toggleSelection(pos) ;
                    }
                    updateTagCount(adapter.getSelectedPositions().size());
                }
                dialog.dismiss(); // Chiude il dialog
            }
        });

        // Mostra il dialog
        dialog.show();
    }
    /**
     * Runs after every selection change, so each change reaches the mission at once rather than
     * when the panel closes.
     */
    private void updateTagCount(int size) {
        // Update the tag count TextView with the number of selected tags
        tagsLabel.setText(String.valueOf(size));
        logSelectedTags();
        saveSelectedTags() ;

    }

    /**
     * The list must be replaced first so that loadSelectedTags can look up the mission's tags in
     * it.
     */
    public void setTags(List<String> tags) {
        adapter.setTags(tags);
        loadSelectedTags();
    }


}
