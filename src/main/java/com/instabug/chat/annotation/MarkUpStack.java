package com.instabug.chat.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MarkUpStack implements Serializable {

    private ArrayList<MarkUpDrawable> markUps = new ArrayList<>();
    private ArrayList<MarkUpDrawable> onTopMarkUps = new ArrayList<>();
    private ArrayList<MarkUpDrawable> onBottomMarkUps = new ArrayList<>();

    public void addOnTop(MarkUpDrawable markUpDrawable) {
        onTopMarkUps.add(markUpDrawable);
        update();
        markUpsActionsHistory.add(markUpDrawable);
    }

    public void addOnBottom(MarkUpDrawable markUpDrawable) {
        onBottomMarkUps.add(markUpDrawable);
        update();
        markUpsActionsHistory.add(markUpDrawable);
    }

    private void update() {
        markUps.clear();
        markUps.addAll(onBottomMarkUps);
        markUps.addAll(onTopMarkUps);
    }

    private Stack<MarkUpDrawable> markUpsActionsHistory = new Stack<>();

    public List<MarkUpDrawable> getAll() {
        return markUps;
    }

    /**
     * Return {@link com.instabug.chat.annotation.MarkUpDrawable} at the given position
     *
     * @param position the position in the markups list
     * @return the markup at that position
     */
    public MarkUpDrawable get(int position) {
        return markUps.get(position);
    }

    /**
     * Return index of the given {@link com.instabug.chat.annotation.MarkUpDrawable}
     *
     * @param markUp the given markup
     * @return the corresponding index in the list
     */
    public int indexOf(MarkUpDrawable markUp) {
        return markUps.indexOf(markUp);

    }

    /**
     * Handle new markup drawable state
     *
     * @param markUp The new markup
     */
    public void onStateChangedMarkUpDrawable(MarkUpDrawable markUp) {
        if (markUp != null) {
            markUpsActionsHistory.push(markUp);
        }
    }

    /**
     * Undo last action.
     * If the last changed markup has an earlier state, that state is restored;
     * otherwise the markup is removed.
     *
     * @return the removed markup, or null if none was removed
     */
    public MarkUpDrawable undo() {
        if (markUpsActionsHistory.size() > 0) {
            MarkUpDrawable markUpDrawable = markUpsActionsHistory.pop();
            if (!markUpDrawable.back()) {
                remove(markUpDrawable);
                return markUpDrawable;
            }
        }
        return null;
    }

    /**
     * Remove the given {@link com.instabug.chat.annotation.MarkUpDrawable}
     *
     * @param markUp the markUp to remove
     */
    public void remove(MarkUpDrawable markUp) {
        if (!onTopMarkUps.remove(markUp)) {
            onBottomMarkUps.remove(markUp);
        }
        markUps.remove(markUp);

        int index;
        while((index = markUpsActionsHistory.indexOf(markUp)) != -1)
            markUpsActionsHistory.remove(index);
    }

    /**
     * Return the number of current marks
     *
     * @return current marks number
     */
    public int size() {
        return markUps.size();
    }

}
