/*
 * Keeps one selected flag per list position and a current index. The count field is kept by add
 * and remove apart from the flag list's size, and bounds the scan in getSelectedPositions.
 */
package app.backup;

import java.util.ArrayList;

public class SelectionTracker {
    public int currentIndex;
    public ArrayList<Boolean> selections;
    public int count;

    public SelectionTracker() {
        currentIndex = 0;
        count = 0;
        selections = new ArrayList<>();
    }

    public void add(int index, boolean selected) {
        count++;
        set(index, selected);
    }

    /**
     * Removing shifts every later flag down one position.
     */
    public void remove(int index) {
        if (count > 0) {
            count--;
            selections.remove(index);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isSelected(int index) {
        if (index > -1 && index < selections.size())
            return selections.get(index);
        return false;
    }

    /**
     * Positions come out base 1. For example, flags [false, true, true] with count 3 give [2, 3].
     * isSelected returns false for any index outside the list.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList();

        for (int i = 0; i <= size() ; i++) {

            if (isSelected(i))
                //positions are reported base 1
                positions.add(i + 1);
        }

        return positions;
    }

    public int size() {
        return count;
    }

    public void setAll(boolean selected) {
        for (int i = 0; i < selections.size(); i++) {
            set(i, selected);
        }
    }

    public void setCurrentIndex(int index){
        currentIndex = index;
    }

    /**
     * An index outside the list appends at the end rather than at that index: set(7, true) on a
     * 3-flag list fills position 3.
     */
    public void set(int index, boolean selected) {
        if (index > -1 && index < selections.size()) {
            selections.set(index, selected);
        } else {
            selections.add(selected);
        }
    }
}
