/*
 * Scans the WPmissions folder in the app's external files directory, turning each subfolder that
 * holds WPmission.csv into a Mission and deleting the other subfolders; loose files in the base
 * folder stay. parseMission reads the rows between the "Mission Data" markers, and the result is
 * sorted newest CSV first.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.util.Log;

import app.util.AppContext;

import com.nortevo.maven.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MissionLoader {


    /**
     * Depth-first: children go before their folder, because File.delete fails on a non-empty
     * directory; if any child stays, the final delete returns false.
     */
    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    public static List<Mission> loadMissions(Context context) {
        List<Mission> missions = new ArrayList<>();
        File baseDir = new File(context.getExternalFilesDir(null), "WPmissions");

        if (baseDir.exists() && baseDir.isDirectory()) {
            File[] directories = baseDir.listFiles();
            if (directories != null) {
                for (File directory : directories) {
                    if (directory.isDirectory()) {
                        File csvFile = new File(directory, "WPmission.csv");
                        File logFile = new File(directory, "WPmission.log");
                        // A folder is kept only when it has the CSV and no WPmission.log; a log
                        // file causes deletion even when the CSV exists.
                        boolean deleteDirectory = true;
                        if (logFile.exists()) {
                            Log.d("loadmissions", "new mission, deleting..");
                        } else if (csvFile.exists()) {
                            missions.add(parseMission(directory, csvFile));
                            deleteDirectory = false;
                        }
                        if (deleteDirectory) {
                            // delete
                            deleteRecursively(directory);
                        }
                    }
                }

                // Ordina la lista delle missioni in base alla data di modifica del file CSV, dal più recente al più vecchio
                Collections.sort(missions, new Comparator<Mission>() {
                    @Override
                    public int compare(Mission o1, Mission o2) {
                        // Arguments are swapped for descending order: a CSV modified at 200 sorts
                        // before one modified at 100.
                        return Long.compare(o2.dateCreated, o1.dateCreated);
                    }
                });
            }
        }

        return missions;
    }



    private static Mission parseMission(File folder, File csvFile) {
        String displayName = folder.getName();
        String v;
        List<String> tagsText = new ArrayList<>();
        // Defaults kept if no data row is read: the folder name, R.string.unknown and an empty
        // logging version.
        v = AppContext.getString(R.string.unknown);
        String location = v;
        String loggingVersion = "";
        v = loggingVersion;

        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line;
            boolean inMissionData = false;
            boolean skipFirstLine = false;

            while ((line = reader.readLine()) != null) {
                // Markers are compared after trimming; the line right after the opening marker is
                // a header and is skipped.
                if (line.trim().equals("Mission Data")) {
                    inMissionData = true;
                    skipFirstLine = true; // Salta la prima riga subito dopo "Mission Data"
                    continue;
                }

                if (line.trim().equals("/Mission Data")) {
                    inMissionData = false;
                    continue;
                }

                if (inMissionData) {
                    if (skipFirstLine) {
                        skipFirstLine = false; // Salta la prima riga di Mission Data
                        continue;
                    }

                    // Each data row overwrites name, location and version, so the last row wins,
                    // while tags accumulate. split drops trailing empty fields, so the length
                    // checks handle short rows: with 20 fields, tags come from columns 13 to 19
                    // and version is empty.
                    String[] parts = line.split(",");
                    displayName = parts[0].trim();
                    location = parts.length > 12 ? parts[12].trim() : AppContext.getString(R.string.unknown);

                    v = parts.length > 25 ? parts[25].trim() : "";
                    loggingVersion = v;

                    // Estrai i tag dalle colonne
                    for (int i = 13; i < 23; i++) {
                        if (i < parts.length) {
                            String tag = parts[i].trim();
                            if (!tag.isEmpty()) {
                                tagsText.add(tag);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error still yields a Mission holding whatever was parsed before the failure.
            Log.e("MissionLoader", "Error reading CSV file", e);
        }




        // The first argument is always the folder name, even when the CSV supplied another display
        // name.
        return new Mission(folder.getName(), displayName, tagsText, csvFile.lastModified(), loggingVersion, location);
    }



}
