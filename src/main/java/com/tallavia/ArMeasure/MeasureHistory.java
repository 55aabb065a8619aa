package com.tallavia.ArMeasure;

import java.util.ArrayList;

/**
 * Parallel lists: index i in all four lists describes one measurement. Add to and remove from all
 * of them together so the indexes stay aligned.
 */
public class MeasureHistory {
    ArrayList<Float> distances = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Long> timestamps = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();

    MeasureHistory() {}

    void clear() {
        distances.clear();
        labels.clear();
        timestamps.clear();
        notes.clear();
    }

    void removeAt(int id) {
        distances.remove(id);
        labels.remove(id);
        timestamps.remove(id);
        notes.remove(id);
    }

    /** Keeps the first size entries, the newest ones, and drops the rest from all four lists. */
    void truncate(int size) {
        while (distances.size() > size) removeAt(distances.size() - 1);
    }

}
