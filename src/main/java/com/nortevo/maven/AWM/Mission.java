/*
 * One row of the mission list: the folder under WPmissions that holds the mission, the name, tags
 * and place read from its Mission Data row, the summary shown as details, and the date, in epoch
 * milliseconds, that the list shows and sorts by newest first.
 */
package com.nortevo.maven.AWM;

import java.util.List;

public class Mission {
    String folderName;
    String name;
    List<String> tags;
    /**
     * The modification time of the mission's CSV or folder, used as the creation date.
     */
    long dateCreated;
    String details;
    String place;

    public Mission(String folderName, String name, List<String> tags, long dateCreated, String details, String place) {
        this.folderName = folderName;
        this.name = name;
        this.tags = tags;
        this.dateCreated = dateCreated;
        this.details = details;
        this.place = place;
    }
}
