/*
 * Lists saved waypoint missions in a RecyclerView and runs the actions on them: create, import,
 * open, delete, duplicate, share as a CSV file, and upload for a six-character share code. Rows 0
 * and 1 are fixed "New" and "Import" rows, and every later row shows missions.get(position - 2).
 * Both view holders are inner classes, so they read and change the adapter's missions list,
 * selectedPosition and listener directly. Every mission lives in its own folder under the app's
 * external files directory, in "WPmissions/<folderName>". Taps on the rows open
 * WaypointMissionPlannerActivity, show dialogs, or call the StatusListener.
 */
package com.nortevo.maven.AWM;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.nortevo.maven.R;

import app.util.AppContext;
import app.util.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import mission.StatusListener;

public class MissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType; onCreateViewHolder uses the same ids to pick a
     * row layout.
     */
    private final int viewTypeNew = 0;
    private final int viewTypeImport = 1;
    private final int viewTypeMission = 2;
    /**
     * Receives onStatus(code) after a share-code import, onStop for a file import, and onStart
     * after a delete.
     */
    private StatusListener listener;
    /**
     * Holds only real missions; the two header rows are not in this list, so adapter positions are
     * offset by 2.
     */
    private List<Mission> missions;
    private RecyclerView recyclerView;
    /**
     * Read by MissionViewHolder.bind to pick which column title shows the sort label; setSortOrder
     * does not rebind rows by itself.
     */
    private String sortOrder = "Date";
    /**
     * Adapter position of the one mission row whose action buttons are slid open, or NO_POSITION
     * (-1) when none is open.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public MissionAdapter(List<Mission> missions, RecyclerView recyclerView, StatusListener listener) {
        this.missions = missions;
        this.recyclerView = recyclerView;
        this.listener = listener;

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @Override
    public int getItemCount() {
        // Adds the two header rows, so 3 missions give 5 rows, at positions 0 to 4.
        return missions.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows 0 and 1 get separate type ids but share one holder class; onBindViewHolder tells
        // them apart by position.
        if (position == 0) return viewTypeNew;
        if (position == 1) return viewTypeImport;
        return viewTypeMission;
    }

    /**
     * Replaces the whole list reference and rebinds every row; selectedPosition is not reset here.
     */
    public void setMissions(List<Mission> missions) {
        this.missions = missions;
        notifyDataSetChanged();
    }

    public void setSortOrder(String order) {
        this.sortOrder = order;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The same holder class serves both header rows, so its label and icon must be set again
        // on every bind.
        if (holder instanceof NewMissionViewHolder) {
            NewMissionViewHolder newHolder = (NewMissionViewHolder) holder;
            if (position == 0) {
                newHolder.setNewMode(true);
            } else {
                newHolder.setNewMode(false);
            }
            return;
        }

        if (holder instanceof MissionViewHolder) {

            // The slide state comes from selectedPosition on each bind, so a recycled or rebound
            // row cannot keep another row's open state. The offset is set at once, with no
            // animation, so -310 dp is turned into pixels and the background is widened by the
            // same number of pixels.
            if (position == selectedPosition) {
                float translationActive = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        -310f,
                        recyclerView.getResources().getDisplayMetrics()
                );
                ((MissionViewHolder) holder).foregroundView.setTranslationX(translationActive);
                ((MissionViewHolder) holder).backgroundView.getLayoutParams().width = (int) (-translationActive);
            } else {
                ((MissionViewHolder) holder).foregroundView.setTranslationX(0);
                ((MissionViewHolder) holder).backgroundView.getLayoutParams().width = 1;
            }

            ((MissionViewHolder) holder).backgroundView.requestLayout();

            // Position 2 maps to missions.get(0), and position 4 maps to missions.get(2).
            int realPos = position - 2;
            ((MissionViewHolder) holder).bind(missions.get(realPos), sortOrder);
        }



    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The New and Import rows share one layout; the parent's context is passed so the holder
        // can build dialogs and read strings.
        if (viewType == viewTypeNew || viewType == viewTypeImport) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_new_mission_waypoint, parent, false);
            return new NewMissionViewHolder(view, context);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mission_waypoint, parent, false);
            return new MissionViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.getAdapterPosition();

    }

    class NewMissionViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView nameLabel;
        ImageView imageView;
        Context context;

        /**
         * Row click is dispatched by adapter position, not by the text the row shows.
         */
        public NewMissionViewHolder(@NonNull View itemView, Context activityContext) {
            super(itemView);
            this.context = activityContext;
            nameLabel = itemView.findViewById(R.id.missionNameLabel);
            imageView = itemView.findViewById(R.id.imageView);
            progressBar = itemView.findViewById(R.id.progressBarMissionNew);
            itemView.setOnClickListener(v -> onItemClick(v));
        }

        public void setNewMode(boolean isNewMode) {
            if (isNewMode) {
                nameLabel.setText(R.string.new_mission);
                imageView.setImageResource(R.drawable.newmissionrocket);
            } else {
                nameLabel.setText(R.string.import_mission);
                imageView.setImageResource(R.drawable.importmissionrocket);
            }
        }

        /**
         * getAdapterPosition is read at click time, so the action follows the row's current
         * position, not its position when it was bound.
         */
        private void onItemClick(View view) {
            int adapterPosition = getAdapterPosition();

            if (adapterPosition == 0) { // Botón New
                createNewMission();
            } else if (adapterPosition == 1) {
                showImportDialog();
            }
        }

        /**
         * Builds a new mission folder holding a template CSV and a log file, then opens the
         * planner on it. The progress bar is hidden after 2000 ms no matter how the file writes
         * turn out.
         */
        private void createNewMission() {
            progressBar.setVisibility(View.VISIBLE);

            new Handler().postDelayed(() -> {
                hideProgress();
            }, 2000);

            // 1. Carpeta base
            File baseDir = new File(itemView.getContext().getExternalFilesDir(null), "WPmissions");
            // mkdirs also creates missing parent folders; its boolean result is not checked.
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            // 2. Nombre de carpeta único
            String folderName = "Mission_" + System.currentTimeMillis();
            File missionDir = new File(baseDir, folderName);
            if (!missionDir.exists()) {
                missionDir.mkdirs();
            }

            // 3. Nombres de archivo
            String fileName = "WPmission.csv";
            File csvFile = new File(missionDir, fileName);

            // The date is formatted with the default locale, since no Locale is passed.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String appName = context.getString(R.string.maven);

            // 4. Escribir CSV inicial
            try {
                // The template has sections that open with a title line such as "Mission Data" and
                // close with "/Mission Data". Each section has a header row, and only Mission Data
                // gets a default data row; Waypoints, POI and Ground Elevation start empty.
                FileWriter writer = new FileWriter(csvFile);
                writer.append("Application,Version,Date,\n");
                writer.append(appName + ",1.0," + date + "\n");
                writer.append("Mission Data\n");
                writer.append("Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n");
                writer.append(",3.00,true,false,false,1,true,true,-1,-1,0,1,Unknown,,,,,,,,,,,false,false," + "\n");
                writer.append("/Mission Data\n");
                writer.append("Waypoints\n");
                writer.append("Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n");
                writer.append("/Waypoints\n");
                writer.append("POI\n");
                writer.append("Latitude,Longitude,Altitude,Above the ground,Name\n");
                writer.append("/POI\n");
                writer.append("Ground Elevation\n");
                writer.append("Latitude,Longitude,Elevation\n");
                writer.append("/Ground Elevation\n");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                // A failed CSV write is only printed, and the log file and the editor launch still
                // go ahead.
                System.err.println("Error creating WPmission.csv: " + e.getMessage());
            }

            // 5. Crear archivo de log
            File logFile = new File(missionDir, "WPmission.log");
            try {
                FileWriter writer = new FileWriter(logFile);
                writer.append("NewMissionCreated");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                System.err.println("Error creating WPmission.log: " + e.getMessage());
            }

            // 6. Abrir el editor
            Context context = itemView.getContext();
            Intent intent = new Intent(context, WaypointMissionPlannerActivity.class);
            // Only the folder name is passed here, while opening an existing mission also passes
            // the full folder path.
            intent.putExtra("mission_folder", folderName);
            context.startActivity(intent);
        }



        private void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }


        /**
         * Both dialog buttons dismiss the dialog before they act, and cancelable true lets a back
         * press or an outside tap close it with no action.
         */
        private void showImportDialog() {
            // 1. Crear el builder y el layout
            androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();

            // 2. Referencias a los elementos del layout
            TextView titleView = dialogView.findViewById(R.id.dialog_title);
            TextView messageView = dialogView.findViewById(R.id.dialog_message);
            Button btnNo = dialogView.findViewById(R.id.btn_no);
            Button btnYes = dialogView.findViewById(R.id.btn_yes);

            // 3. Textos específicos
            titleView.setText(R.string.import_mission);
            messageView.setText(R.string.would_you_like_to_import_from_a_local_file_or_from_mavenshare);

            // 4. Íconos
            btnYes.setText(R.string.icon_mavenshare);
            btnNo.setText(R.string.icon_csv_file);

            // 5. Estilo de texto
            btnYes.setAllCaps(false);
            btnNo.setAllCaps(false);

            // 6. Listeners
            btnYes.setOnClickListener(v -> onOnlineImportClick(dialog, v));
            btnNo.setOnClickListener(v -> onFileImportClick(dialog, v));

            dialog.show();
        }


        private void onOnlineImportClick(AlertDialog dialog, View view) {
            dialog.dismiss();

            // The entered code reaches the listener only after showMavenShareImportDialog has
            // checked its length.
            showMavenShareImportDialog(context, code -> {listener.onStatus(code);});

        }

        private void onFileImportClick(AlertDialog dialog, View view) {
            dialog.dismiss();
            // The file import is not done here; it is handed over entirely to the listener's
            // onImportFromFileRequested.
            listener.onImportFromFileRequested();

        }

        /**
         * Shows a code-entry dialog and calls onImportRequested only with a trimmed code of
         * exactly 6 characters. The dialog stays open on bad input.
         */
        private void showMavenShareImportDialog(Context context, Consumer<String> onImportRequested) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Inflar el layout del diálogo
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.maven_mavenshare_import_dialog, null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();

            // Referencias
            TextView titleView = dialogView.findViewById(R.id.import_dialog_title);
            TextView messageView = dialogView.findViewById(R.id.import_dialog_message);
            EditText input = dialogView.findViewById(R.id.import_dialog_input);
            Button btnOk = dialogView.findViewById(R.id.import_dialog_btn_ok);

            // Textos desde strings.xml
            titleView.setText(R.string.mavenshare);
            messageView.setText(R.string.enter_the_mission_code_to_import);

            // Botón OK
            btnOk.setOnClickListener(v -> {
                String code = input.getText().toString().trim();
                // Length is the only check, so any 6 characters pass, letters included; "12345"
                // sets an error on the field and returns.
                if (code.length() != 6) {
                    input.setError(context.getString(R.string.a_6_digit_code_is_required));
                    return;
                }

                // The dialog is dismissed before the callback runs, so the callback may open new
                // UI of its own.
                dialog.dismiss();
                onImportRequested.accept(code); // ejecutar el código desde afuera
            });

            // Mostrar teclado automáticamente
            dialog.setOnShowListener(d -> {
                // Focus is requested when the dialog shows, and the soft keyboard is asked for 100
                // ms later; the null check covers a missing input service.
                input.requestFocus();
                input.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            });

            dialog.show();
        }
    }

/**
 * Binds one saved mission and handles its row actions. The row has a foreground that slides left
 * by 310 dp to uncover a background holding the delete, duplicate and export buttons. Which row is
 * open is kept in the adapter's selectedPosition and applied again in onBindViewHolder. File
 * actions work on the mission's folder under "WPmissions".
 */
class MissionViewHolder extends RecyclerView.ViewHolder {
    ImageView previewImage;
    TextView nameLabel;
    TextView detailsLabel;
    TextView placeLabel;
    TextView dateLabel;
    ImageButton moreButton;
    public Button deleteButton;
    public Button duplicateButton;
    public Button exportButton;
    /**
     * foregroundView is the sliding part of the row; backgroundView's width is set to match the
     * slide so the action buttons appear.
     */
    View foregroundView;
    View backgroundView;
    ProgressBar loadingBar;

    public MissionViewHolder(@NonNull View itemView) {
        super(itemView);
        nameLabel = itemView.findViewById(R.id.missionNameLabel);
        detailsLabel = itemView.findViewById(R.id.missionDetailsLabel);
        placeLabel = itemView.findViewById(R.id.missionPlaceLabel);
        dateLabel = itemView.findViewById(R.id.missionDateLabel);
        previewImage = itemView.findViewById(R.id.MissionImageView);
        deleteButton = itemView.findViewById(R.id.deleteButton);
        duplicateButton = itemView.findViewById(R.id.duplicateButton);
        moreButton = itemView.findViewById(R.id.buttonMore);
        exportButton = itemView.findViewById(R.id.exportButton);
        foregroundView = itemView.findViewById(R.id.foreground_view);
        backgroundView = itemView.findViewById(R.id.background_view);
        loadingBar = itemView.findViewById(R.id.progressBarMissionLoading);

        itemView.setOnClickListener(v -> onItemClick(v));

        setupActionButtons();
        setupMoreButton();
    }

    /**
     * A tap on the row that is open closes it. A tap on any other row first asks the open row to
     * rebind closed, then opens the tapped mission.
     */
    private void onItemClick(View view) {
        int posMission = getAdapterPosition();
        // recyclerView is the adapter's field, reached through the outer instance; its current
        // adapter is cast back to MissionAdapter.
        MissionAdapter adapter = (MissionAdapter) MissionAdapter.this.recyclerView.getAdapter();
        int active = adapter.getSelectedPosition();

        if (active == posMission) {
            hideActions();
            adapter.setSelectedPosition(-1); // No hay item animado
            notifyItemChanged(posMission);
        } else {
            // Si otro item está animado, ocultarlo primero
            if (active != -1) {
                // notifyItemChanged comes before the selection is cleared, but the rebind it
                // schedules runs later, when selectedPosition is already -1, so that row binds
                // closed.
                adapter.notifyItemChanged(active);
                adapter.setSelectedPosition(-1);
            }

            openMission();
        }

    }

    private void openMission() {
        int pos = getAdapterPosition();
        // Header positions 0 and 1 and detached holders are ignored, so pos - 2 below is always a
        // valid index into missions.
        if (pos == RecyclerView.NO_POSITION || pos < 2) return;

        String folderName = missions.get(pos - 2).folderName;
        Context context = itemView.getContext();

        File baseDir = new File(context.getExternalFilesDir(null), "WPmissions");
        File missionDir = new File(baseDir, folderName);

        // A folder deleted outside the app gives a toast instead of opening the planner on a
        // missing path.
        if (!missionDir.exists()) {
            Log.d("swipe", "Mission folder does not exist: " + missionDir.getAbsolutePath());
            android.widget.Toast.makeText(context, context.getString(R.string.mission_folder_does_not_exist), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Mostrar progressBar
        loadingBar.setVisibility(View.VISIBLE);
        // Vibrates with long-press feedback when the mission opens; the loading bar is hidden
        // again after 2000 ms whether or not the activity has come up.
        loadingBar.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // Ocultar con delay después de 2 segundos
        new Handler().postDelayed(() -> {
            hideLoading();
        }, 2000);

        Intent intent = new Intent(context, WaypointMissionPlannerActivity.class);
        // Passes both the absolute folder path and the bare folder name.
        intent.putExtra("mission_folder_path", missionDir.getAbsolutePath());
        intent.putExtra("mission_folder", folderName);
        context.startActivity(intent);

        Log.d("swipe", "Mission is clicked " + pos);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    private void setupMoreButton() {
        moreButton.setOnClickListener(v -> onMoreClick(v));
    }

    /**
     * Toggles this row's action panel and keeps only one row open at a time. It ends with
     * notifyItemChanged(pos) so the next bind matches selectedPosition.
     */
    private void onMoreClick(View view) {
        int pos = getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        MissionAdapter adapter = (MissionAdapter) MissionAdapter.this.recyclerView.getAdapter();
        int selected = adapter.getSelectedPosition();

        // Already open: it animates closed and the selection is cleared.
        if (selected == pos) {
            // Ya estaba mostrando -> ocultar
            hideActions();
            adapter.setSelectedPosition(-1);
        } else {
            // Ocultar visualmente el item previo si es diferente
            if (selected != RecyclerView.NO_POSITION) {
                // The other row is cleared before it is notified, so its rebind sees -1 and snaps
                // it closed.
                adapter.setSelectedPosition(-1);
                notifyItemChanged(selected);
            }

            // Mostrar actions en este item
            showActions();
            // The animation starts before the selection is stored, and the later rebind sets the
            // same -310 dp offset at once.
            adapter.setSelectedPosition(pos);
        }
        notifyItemChanged(pos);
    }


    private void showActions() {
        // 310 dp in pixels depends on screen density; at a density of 2.0 that is 620 px, used for
        // both the slide and the background width.
        float translationAmount = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                310f,
                itemView.getResources().getDisplayMetrics()
        );

        foregroundView.animate().translationX(-translationAmount).setDuration(300).start();
        backgroundView.getLayoutParams().width = (int) translationAmount;
        backgroundView.requestLayout();
    }

    private void hideActions() {
        // The foreground slides back over 300 ms while the background shrinks at once to the
        // 1-pixel closed width.
        foregroundView.animate().translationX(0).setDuration(300).start();
        backgroundView.getLayoutParams().width = 1;
        backgroundView.requestLayout();
    }

    private void setupActionButtons() {
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        duplicateButton.setOnClickListener(v -> onDuplicateClick(v));

        exportButton.setOnClickListener(v -> onExportClick(v));
    }

    /**
     * The position is captured when the delete is tapped, and the confirm callback deletes that
     * captured position; "no" does nothing.
     */
    private void onDeleteClick(View view) {
        int pos = getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

                Dialogs.showAlertDialog(
                itemView.getContext(),
                AppContext.getString(R.string.delete_mission_title),
                AppContext.getString(R.string.are_you_sure),
                AppContext.getString(R.string.yes),
                AppContext.getString(R.string.no),
                () -> deleteMissionAt(pos),
                () -> {},
                null
        );
    }

    private void deleteMissionAt(int pos) {
        // deleteMission removes the folder and, on success, the list entry, then refreshes the
        // list itself. The calls after it clear the open row and, when the entry was removed, ask
        // for removal and range-change animations.
        int sizeBefore = missions.size();
        deleteMission(missions.get(pos - 2).folderName);
        selectedPosition = RecyclerView.NO_POSITION;
        if (missions.size() < sizeBefore) {
            notifyItemRemoved(pos);
            notifyItemRangeChanged(pos, missions.size());
        }
        // The listener is told only after the delete has been tried, and it is called even when
        // the folder was already missing.
        if(listener != null){
            listener.onMissionsChanged();
        }

    }

    private void onDuplicateClick(View view) {
        int pos = getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        // Passes a mission index rather than an adapter position, so duplicateMission does no
        // offset of its own.
        duplicateMission(pos - 2);
        selectedPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(pos);
    }

    private void onExportClick(View view) {
        int pos = getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        // The folder name is read before the row is closed, so the export dialog works on this
        // row's mission.
        String folder = missions.get(pos - 2).folderName;
        showExportDialog(folder);
        selectedPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(pos);
    }

    private void showExportDialog(String folderName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);

        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        Button btnNo = dialogView.findViewById(R.id.btn_no);
        Button btnYes = dialogView.findViewById(R.id.btn_yes);

        titleView.setText(R.string.share_mission);
        messageView.setText(R.string.do_you_want_to_export_the_mission_as_a_file_or_upload_it_to_mavenshare);

        btnYes.setText(R.string.icon_mavenshare);
        btnNo.setText(R.string.icon_csv_file);

        btnYes.setAllCaps(false);
        btnNo.setAllCaps(false);

        btnYes.setOnClickListener(v -> onUploadClick(dialog, folderName, v));
        btnNo.setOnClickListener(v -> onCsvShareClick(dialog, folderName, v));

        dialog.show();
    }

    private void onUploadClick(AlertDialog dialog, String folderName, View v) {
        dialog.dismiss();
        uploadToMavenShare(folderName);
    }

    private void onCsvShareClick(AlertDialog dialog, String folderName, View v) {
        dialog.dismiss();
        shareCsv(folderName);
    }

    /**
     * Needs a live network connection. A code stored in MavenShare.txt within the last 8 minutes
     * (480000 ms) is shown again instead of uploading. Otherwise it shows a blocking progress
     * dialog and uploads WPmission.csv on a background thread.
     */
    private void uploadToMavenShare(String folderName) {
        Context context = itemView.getContext();

        if (!Dialogs.isNetworkConnected(context)) {
            Dialogs.showMessageDialog(
                    context,
                    context.getString(R.string.no_internet_connection),
                    context.getString(R.string.an_active_internet_connection_is_required_to_use_mavenshare),
                    null
            );
            return;
        }

        // Same layout as "WPmissions/<folderName>" used elsewhere, built as a single child path
        // here.
        File missionDir = new File(context.getExternalFilesDir(null), "WPmissions/" + folderName);
        File mavenShareFile = new File(missionDir, "MavenShare.txt");

        // Verificar si ya existe un archivo válido con código
        if (mavenShareFile.exists()) {
            long now = System.currentTimeMillis();
            long lastModified = mavenShareFile.lastModified();

            // The lastModified <= now check leaves out a file stamped in the future. Written 5
            // minutes ago gives 300000 <= 480000, so the stored code is reused; 9 minutes ago
            // gives a new upload.
            if (lastModified <= now && (now - lastModified) <= 8 * 60 * 1000) {
                // Leer código existente
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(mavenShareFile));
                    // Only the first line is read, since uploadMission writes the bare code with
                    // no newline.
                    String firstLine = reader.readLine();
                    String existingCode = firstLine == null ? "" : firstLine.trim();
                    reader.close();

                    // A blank stored code falls through to a new upload.
                    if (!existingCode.isEmpty()) {
                        showExportedCode(context, context.getString(R.string.already_uploaded), existingCode);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Si falla la lectura, seguimos y sobrescribimos
                }
            }
        }

        File csvFile = new File(missionDir, "WPmission.csv");

        // Checked before the progress dialog appears, so a missing file never leaves a blocking
        // dialog on screen.
        if (!csvFile.exists()) {
            android.widget.Toast.makeText(context, R.string.file_not_found, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Crear y mostrar el diálogo de progreso
        View progressView = LayoutInflater.from(context).inflate(R.layout.maven_dialog_progress, null);
        // Not cancelable; only one of the show* handlers that uploadMission posts back can dismiss
        // it.
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(progressView)
                .setCancelable(false)
                .create();
        progressDialog.show();

        // Subir en hilo secundario
        new Thread(() -> uploadMission(csvFile, mavenShareFile, progressDialog, context)).start();
    }

    /**
     * Runs off the main thread and posts every result to the main looper, because dialogs can only
     * be touched there. It sends one multipart/form-data part named "mission" and reads a JSON
     * reply: "code" on success, "error" on failure, anything else counts as unexpected.
     */
    private void uploadMission(File csvFile, File mavenShareFile, AlertDialog progressDialog, Context context) {
        // The millisecond time makes the boundary unique to this request, so it is unlikely to
        // appear inside the CSV bytes.
        String boundary = "----SkyRouteBoundary" + System.currentTimeMillis();
        // Multipart headers and boundaries must end in CRLF, not a bare newline.
        String LINE_FEED = "\r\n";

        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("maven.share.upload.url", "https://missions.example") + "/share/uploadMission.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // Connect and read each give up after 10 seconds and end in the SocketTimeoutException
            // branch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = conn.getOutputStream();
            // Autoflush only acts on println, so every text piece below is flushed by hand. This
            // keeps the headers ahead of the raw file bytes written straight to outputStream.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"mission\"; filename=\"WPmission.csv\"").append(LINE_FEED);
            writer.append("Content-Type: text/csv").append(LINE_FEED);
            writer.append(LINE_FEED).flush();

            // The file is copied in 4096-byte chunks as raw bytes, with no charset conversion.
            try (FileInputStream inputStream = new FileInputStream(csvFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }

            // The CRLF ends the file content, and "--boundary--" closes the multipart body;
            // closing the writer also closes the request stream.
            writer.append(LINE_FEED).flush();
            writer.append("--" + boundary + "--").append(LINE_FEED);
            writer.close();

            int responseCode = conn.getResponseCode();
            // A non-200 status reads the error stream, so a JSON "error" body from the server is
            // still parsed below.
            InputStream responseStream = (responseCode == HttpURLConnection.HTTP_OK)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                responseBuilder.append(line);
            }
            br.close();

            // The reply lines are joined with no separators, which is harmless for JSON; a body
            // that is not JSON throws and reaches the generic catch.
            JSONObject response = new JSONObject(responseBuilder.toString());

            if (response.has("code")) {
                String code = response.getString("code");

                // Guardar código como texto plano
                FileWriter fw = new FileWriter(mavenShareFile);
                // The bare code is stored so uploadToMavenShare can reuse it for 8 minutes; the
                // file's modified time acts as the upload time.
                fw.write(code);
                fw.flush();
                fw.close();

                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        showUploadSuccess(progressDialog, context, code));

            } else if (response.has("error")) {
                // Server error text is shown to the user as it is.
                String errorMsg = response.getString("error");

                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        showUploadError(progressDialog, context, errorMsg));
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        showUnexpectedResponse(progressDialog, context));
            }

        } catch (java.net.SocketTimeoutException e) {
            // SocketTimeoutException is caught before Exception, so timeouts get their own
            // message.
            e.printStackTrace();
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                    showTimeoutError(progressDialog, context));
        } catch (Exception e) {
            e.printStackTrace();
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                    showUploadException(progressDialog, context, e));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Each result handler dismisses the progress dialog before it shows anything else.
     */
    private void showUploadSuccess(AlertDialog dialog, Context context, String code) {
        dialog.dismiss();
        showExportedCode(context, context.getString(R.string.mission_uploaded), code);
    }

    private void showUploadError(AlertDialog dialog, Context context, String errorMsg) {
        dialog.dismiss();
        Dialogs.showMessageDialog(
                context,
                context.getString(R.string.upload_error),
                errorMsg,
                null
        );
    }

    private void showUnexpectedResponse(AlertDialog dialog, Context context) {
        dialog.dismiss();
        Dialogs.showMessageDialog(
                context,
                context.getString(R.string.upload_error),
                context.getString(R.string.unexpected_server_response),
                null
        );
    }

    private void showTimeoutError(AlertDialog dialog, Context context) {
        dialog.dismiss();
        Dialogs.showMessageDialog(
                context,
                context.getString(R.string.timeout),
                context.getString(R.string.slow_network_or_unreachable_server_please_try_again),
                null
        );
    }

    /**
     * The dialog body is the exception's message text, whatever that text is.
     */
    private void showUploadException(AlertDialog dialog, Context context, Exception e) {
        dialog.dismiss();
        Dialogs.showMessageDialog(
                context,
                context.getString(R.string.upload_error),
                e.getMessage(),
                null
        );
    }


    /**
     * Shows the code spread out for reading and offers a copy button that puts the unspaced code
     * on the clipboard.
     */
    private void showExportedCode(Context context, String title, String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.maven_mavenshare_exported_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        TextView titleView = dialogView.findViewById(R.id.message_dialog_title);
        TextView messageView = dialogView.findViewById(R.id.message_dialog_message);
        TextView codeView = dialogView.findViewById(R.id.message_dialog_code_label);
        Button btnOk = dialogView.findViewById(R.id.message_dialog_btn_ok);
        Button btnCopy = dialogView.findViewById(R.id.message_dialog_btn_copy);

        titleView.setText(title);
        messageView.setText(R.string.mavenshare_code);
        // An empty regex matches before every character and at the end, so "123456" becomes " 1 2
        // 3 4 5 6 ", and trim leaves "1 2 3 4 5 6".
        codeView.setText(code.replaceAll("", " ").trim());

        btnOk.setOnClickListener(v -> dialog.dismiss());

        btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets the original code with no spaces, ready to paste.
            ClipData clip = ClipData.newPlainText("MavenShare Code", code);
            clipboard.setPrimaryClip(clip);
            dialog.dismiss();
            Toast.makeText(context, context.getString(R.string.mavenshare_code) + " " + code, Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    /**
     * Shares the mission's CSV with another app through a chooser and a content URI, not a raw
     * file path.
     */
    private void shareCsv(String folderName) {
        Context context = itemView.getContext();
        File baseDir = new File(context.getExternalFilesDir(null), "WPmissions");
        File missionDir = new File(baseDir, folderName);
        File csvFile = new File(missionDir, "WPmission.csv");

        if (!csvFile.exists()) {
            android.widget.Toast.makeText(context, "File not found", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority must match a FileProvider declared as "<package name>.provider", or
        // getUriForFile throws.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                csvFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/csv");
        // Without this read grant, the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Share CSV"));
    }


        /**
         * All column titles are reset to plain text before the sort label is applied, because a
         * recycled row may still show another order's label. An order other than Date, Name or
         * Place leaves all three plain.
         */
        public void bind(Mission mission, String sortOrder) {
            nameLabel.setText(mission.name);
            detailsLabel.setText(mission.details);
            placeLabel.setText(mission.place);

            // Obtener referencias a los TextView de títulos usando itemView
            TextView dateTitle = itemView.findViewById(R.id.missionDateTitle);
            TextView nameTitle = itemView.findViewById(R.id.missionNameTitle);
            TextView placeTitle = itemView.findViewById(R.id.missionPlaceTitle);

            // Restablecer textos originales
            dateTitle.setText(R.string.date);
            nameTitle.setText(R.string.name);
            placeTitle.setText(R.string.place);

            // Cambiar el texto del título según el orden activo
            switch (sortOrder) {
                case "Date":
                    dateTitle.setText(R.string.sort_date);
                    break;
                case "Name":
                    nameTitle.setText(R.string.sort_name);
                    break;
                case "Place":
                    placeTitle.setText(R.string.sort_place);
                    break;
            }

            // Mostrar etiquetas
            for (int i = 0; i < 10; i++) {
                // Tag views are found by resource name, "textViewTag1" to "textViewTag10", so at
                // most 10 tags show and any extras are ignored.
                int tagViewId = itemView.getContext().getResources().getIdentifier("textViewTag" + (i + 1), "id", itemView.getContext().getPackageName());
                TextView tagView = itemView.findViewById(tagViewId);

                if (i < mission.tags.size()) {
                    String tagName = mission.tags.get(i);
                    tagView.setText(tagName); // Mostrar únicamente el nombre
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the space of empty tag slots, so rows with
                    // fewer tags keep the same layout.
                    tagView.setVisibility(View.INVISIBLE);
                }
            }

            // Mostrar fecha
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(mission.dateCreated));
            // mission.date is read as epoch milliseconds, for example the lastModified value a
            // duplicate is built with.
            dateLabel.setText(formattedDate);

            // Cargar imagen
            File missionFolder = new File(itemView.getContext().getExternalFilesDir(null), "WPmissions/" + mission.folderName);
            File imageFile = new File(missionFolder, "missionPreview.jpg");

            if (imageFile.exists()) {
                // The preview is decoded at full size on the main thread at every bind; a missing
                // file gives the placeholder drawable.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                previewImage.setImageBitmap(bitmap);
            } else {
                previewImage.setImageResource(R.drawable.missionpreviewmissing); // Imagen por defecto si no existe
            }
        }

        /**
         * Depth first, children before their parent, because File.delete fails on a non-empty
         * folder. Only the top-level delete result is returned, and failures on children are
         * ignored.
         */
        public boolean deleteRecursively(File fileOrDirectory) {
            // listFiles returns null for a plain file, which ends the recursion.
            File[] contents = fileOrDirectory.listFiles();
            if (contents != null) {
                for (File child : contents) {
                    deleteRecursively(child);
                }
            }
            return fileOrDirectory.delete();
        }

        /**
         * The list entry is removed only when the whole folder tree is gone. A folder already
         * missing leaves the list unchanged.
         */
        public void deleteMission(String folderName) {
            File baseDir = itemView.getContext().getExternalFilesDir(null);
            File wpMissionsDir = new File(baseDir, "WPmissions");
            File missionDir = new File(wpMissionsDir, folderName);

            if (missionDir.exists()) {
                boolean deleted = deleteRecursively(missionDir);
                if (deleted) {
                    // The index comes from the holder's current adapter position minus 2, not from
                    // folderName.
                    missions.remove(getAdapterPosition() - 2);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * position is a mission index, already shifted by 2. The copy gets a new
         * "Mission_<millis>" folder and is inserted just after the original.
         */
        public void duplicateMission(int position) {
            Context context = itemView.getContext();
            File baseDir = new File(context.getExternalFilesDir(null), "WPmissions");
            // Bounds are checked against missions, so a stale index returns quietly.
            if (position < 0 || position >= missions.size()) return;

            String originalName = missions.get(position).folderName;
            File originalDir = new File(baseDir, originalName);


            if (!baseDir.exists()) baseDir.mkdirs();

            long timestamp = System.currentTimeMillis();
            String newName = "Mission_" + timestamp;
            File newDir = new File(baseDir, newName);

            // Returns silently if the source is gone, if the millisecond name is already taken, or
            // if the folder cannot be created.
            if (!originalDir.exists()) return;
            if (newDir.exists()) return;
            if (!newDir.mkdirs()) return;

            try {
                // All files are copied before the list changes, so if the copy throws, the
                // duplicate never appears in the list.
                copyRecursively(originalDir, newDir);

                // Crear nueva misión duplicada en la lista
                Mission originalMission = missions.get(position);
                // Keeps the name, details and place, copies the tag list so edits to one mission
                // do not reach the other, and dates the copy by its new folder's modified time.
                Mission duplicate = new Mission(
                        newName,
                        originalMission.name,
                        new ArrayList<>(originalMission.tags),
                        newDir.lastModified(),
                        originalMission.details,
                        originalMission.place
                );

                // position + 1 places the copy right after its source; for example, the mission at
                // index 2 gets its copy at index 3.
                missions.add(position + 1, duplicate);
                // Like a delete, the copy reaches the activity's own list, counter and filter.
                if (listener != null) listener.onMissionsChanged();
                notifyDataSetChanged();
            } catch (IOException e) {
                deleteRecursively(newDir);
                Toast.makeText(context, "Error duplicating mission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Mirrors a file tree: folders are created and walked entry by entry, and files are copied
         * byte for byte in 1024-byte chunks.
         */
        private void copyRecursively(File source, File dest) throws IOException {
            if (source.isDirectory()) {
                if (!dest.exists()) dest.mkdirs();
                for (String file : source.list()) {
                    File srcFile = new File(source, file);
                    File destFile = new File(dest, file);
                    copyRecursively(srcFile, destFile);
                }
            } else {
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // The loop stops when read returns -1 at end of stream.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
            }
        }
    }
}
