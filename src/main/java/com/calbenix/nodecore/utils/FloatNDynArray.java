/*
 * Growable list of float rows of fixed length N that reuses its rows: clear and pop only lower the
 * count, and add hands back an existing array when there is one, so callers must overwrite every
 * entry of a row they add. sort orders the first size() rows by one column.
 */
package com.calbenix.nodecore.utils;

import java.util.ArrayList;

public class FloatNDynArray {
    ArrayList<float[]> list = new ArrayList<float[]>();
    
    
    int num = 0;
    final int N;

    public FloatNDynArray(int N) {
        this.N = N;
    }
    
    public int size() { return num; }
    public void clear() { num = 0; }
    /**
     * Indexes the backing list directly, so i must stay below size().
     */
    public float[] get(int i) { return list.get(i); }
    
    public float[] add() {
        if (num >= list.size()) {
            list.add(new float[N]);
        }

        num++;
        return list.get(num - 1);
    }
    
    public void pop() {
        // Must only be called when size() is above zero.
        num--;
    }

    /**
     * Ascending selection sort by column col that swaps row references; the strict < picks the
     * first of equal minima, and two rows take a single compare-and-swap.
     */
    public void sort(int col) {
        if (num >= 2) {
            if (num == 2) {
                if (list.get(0)[col] > list.get(1)[col]) {
                    float[] t = list.get(0);
                    list.set(0, list.get(1));
                    list.set(1, t);
                }
            } else {
                // selectionsort
                for (int cursor = 0; cursor < num - 1; cursor++) {
                    int minId = cursor;
                    float currMin = list.get(cursor)[col];

                    for (int i = cursor + 1; i < num; i++) {
                        if (list.get(i)[col] < currMin) {
                            currMin = list.get(i)[col];
                            minId = i;
                        }
                    }

                    if (minId != cursor) {
                        float[] t = list.get(cursor);
                        list.set(cursor, list.get(minId));
                        list.set(minId, t);
                    }
                }
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // Two rows with N = 2 print as "Cnt: 2 (1.0,2.0)(3.0,4.0)"; N must be at least 1.
        sb.append("Cnt: ").append(num).append(' ');
        
        for (int i = 0; i < num; i++) {
            sb.append('(');
            
            for (int j = 0; j < N-1; j++) {
                sb.append(list.get(i)[j]).append(',');
            }
            
            sb.append(list.get(i)[N-1]);
            sb.append(')');
        }
        
        return sb.toString();
    }
}
