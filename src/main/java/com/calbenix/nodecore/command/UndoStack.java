/*
 * Keeps a bounded, linear history of commands with a cursor, so callers can undo, redo and drop
 * the redo branch when a new command arrives. The history is a ring buffer that overwrites its
 * oldest entry when full, and the cursor and saved positions are shifted to match. Each save
 * tracker remembers the cursor value at its last save, plus a flag that forces an unsaved state.
 * Changes to the history or to tracker 0 are reported to the optional handler.
 */
package com.calbenix.nodecore.command;

public class UndoStack {
    UndoHandler handler;
    public boolean ENABLED = true;
    /**
     * Index of the last applied command; -1 means everything is undone.
     */
    int curr = -1;
    /**
     * Cursor value at each tracker's save; -2 marks a saved state that was cut off or shifted out
     * of the buffer, so isSaved can never match it.
     */
    int[] saveslots = { -1 };
    boolean[] explicitSaves = new boolean[1];
    CycleList undos;

    public UndoStack(int maxLevels) {
        undos = new CycleList(maxLevels);
    }

    public void setHandler(UndoHandler newHandler) {
        handler = newHandler;
    }

    public void clearHandler() {
        handler = null;
    }

    /**
     * A new tracker copies tracker 0's state; the returned index is its id for isSaved and
     * setSaved.
     */
    public int addSaveTracker() {
        int[] orig = saveslots;
        boolean[] origExplicit = explicitSaves;
        saveslots = new int[orig.length + 1];
        explicitSaves = new boolean[orig.length + 1];
        System.arraycopy(orig, 0, saveslots, 0, orig.length);
        System.arraycopy(origExplicit, 0, explicitSaves, 0, origExplicit.length);
        saveslots[orig.length] = saveslots[0];
        explicitSaves[orig.length] = explicitSaves[0];
        return orig.length;
    }
    public int numSaveTrackers() {
        return saveslots.length;
    }

    public void add(Command command) {
        if (command.noOp || !ENABLED || undos.maxElems <= 0)
            return;
        int i;
        if (curr+1 < undos.size()) {
            undos.removeAfter(curr);
            for (i = 0; i < saveslots.length; i++)
                if (saveslots[i] > curr)
                    saveslots[i] = -2;
        }
        int offset = undos.add(command);
        curr++;
        // Once the buffer is full the cursor would run one past the end, so it is pinned to the
        // last slot.
        if (curr >= undos.size()) curr = undos.size()-1;
        // Overwriting the oldest command slides saved positions down: with three levels, a save at
        // 2 becomes 1, and one at -1 becomes -2, since the state before the lost command is gone.
        if (offset > 0) {
            for (i = 0; i < saveslots.length; i++)
                if (saveslots[i] >= -1)
                    saveslots[i]--;
        }
        if (handler != null) handler.onUndoHistoryChanged();
    }
    public void undo(boolean forget) {
        if (undos.size() > 0 && curr >= 0) {
            Command command = undos.get(curr);
            curr--;
            // forget drops the undone command and all redos, invalidating any saves taken there.
            if (forget) {
                undos.removeAfter(curr);
                for (int i = 0; i < saveslots.length; i++)
                    if (saveslots[i] > curr)
                        saveslots[i] = -2;
            }
            command.undo();
            if (handler != null) handler.onUndoHistoryChanged();
        }
    }
    public boolean hasUndos() {
        return (curr >= 0) && (undos.size() > 0);
    }
    public boolean hasRedos() {
        return curr+1 < undos.size();
    }
    public void redo() {
        if (hasRedos()) {
            curr++;
            Command command = undos.get(curr);
            command.redo();
            if (handler != null) handler.onUndoHistoryChanged();
        }
    }
    public void clear() {
        undos.clear();
        curr = -1;
        for (int i = 0; i < saveslots.length; i++)
            saveslots[i] = -1;
        if (handler != null) handler.onUndoHistoryChanged();
    }
    public void setNeedsSave() {
        boolean fireHandler = false;
        // The handler fires only when tracker 0's flag actually changes.
        if (!explicitSaves[0]) fireHandler = true;
        for (int i = 0; i < explicitSaves.length; i++)
            explicitSaves[i] = true;
        if (fireHandler && handler != null) handler.onUndoHistoryChanged();
    }
    public boolean isSaved() { return isSaved(0); }
    public boolean isSaved(int saveId) {
        return (saveslots[saveId] == curr) && (!explicitSaves[saveId]);
    }
    public void setSaved(boolean yes) { setSaved(0, yes); }
    public void setSaved(int saveId, boolean yes) {
        if (yes) {
            saveslots[saveId] = curr;
            explicitSaves[saveId] = false;
        } else {
            explicitSaves[saveId] = true;
        }
        if (saveId == 0 && handler != null) handler.onUndoHistoryChanged();
    }

    public void setUndoLevels(int num) {
        if (num == undos.maxElems)
            return;
        // Replacing the buffer wipes the history, so each tracker's saved status is captured
        // first. It is put back as explicit flags after clear resets every slot and the cursor to
        // -1.
        boolean[] neededSave = new boolean[saveslots.length];
        int i;
        for (i = 0; i < neededSave.length; i++)
            neededSave[i] = !isSaved(i);
        CycleList tmp = new CycleList(num);
        undos.clear();
        undos = tmp;
        clear();
        for (i = 0; i < neededSave.length; i++)
            explicitSaves[i] = neededSave[i];
    }

    class NodeState {

    }

    public interface UndoHandler {
        void onUndoHistoryChanged();
    }

    public static class CycleList {
        int maxElems; int currNum; int start; Command[] elems;
        public CycleList(int max) {
            maxElems = max;
            currNum = 0;
            start = 0;
            elems = new Command[max];
            for (int i = 0; i < max; i++)
                elems[i] = null;
        }

        int size() { return currNum; }

        Command get(int index) { return elems[(start + index) % maxElems]; }

        /**
         * When full, the new command overwrites the oldest, start advances and 1 is returned: with
         * max 3, start 0 becomes start 1, so logical 0 is now slot 1. Otherwise it appends and
         * returns 0.
         */
        int add(Command element) {
            int i;
            if (currNum >= maxElems) {
                elems[start] = element;
                start = (start + 1) % maxElems;
                i = 1;
            } else {
                elems[(start + currNum) % maxElems] = element;
                currNum++;
                i = 0;
            }
            return i;
        }

        void clear() {
            currNum = 0;
            start = 0;
            for (int i = 0; i < maxElems; i++)
                elems[i] = null;
        }

        /**
         * Keeps logical indices 0..index; -1 empties the list, and an index at or past the end
         * changes nothing.
         */
        void removeAfter(int index) {
            if (index+1 < currNum) {
                for (int i = index+1; i < currNum; i++)
                    elems[(start + i) % maxElems] = null;
                currNum = index+1;
            }
        }
    }
}
